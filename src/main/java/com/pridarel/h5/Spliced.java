/*
 * Builds form-style query strings for order requests.
 */
package com.pridarel.h5;

import java.net.URLEncoder;

public class Spliced {
    /**
     * The whole joined string is encoded, so "=" and "&" become %3D and %26 and the result is a
     * single encoded value rather than separate pairs.
     */
    public static String splicedInitHttp(int app_id, int channel_id, String version, String devicecode, int region, int debug, int userid, String type, String goods, int autobuy, int ingame, int roomid) {
        String str = "app_id=" + app_id + "&channel_id=" + channel_id + "&version=" + version + "&devicecode=" + devicecode + "&region=" + region + "&debug=" + debug + "&userid=" + userid + "&type=" + type + "&goods=" + goods + "&autobuy=" + autobuy + "&ingame=" + ingame + "&roomid=" + roomid;
        return URLEncoder.encode(str);
    }

    public static String InitHttp(String type, int roomid, String goods, int autobuy, int ingame, String udid, int debug, int apilevel) {
        // Only the string values are encoded, so "=" and "&" stay as separators; devicecode is
        // sent under the key udid, and encoding uses the platform default charset.
        String str = "type=" + URLEncoder.encode(type) + "&roomid=" + roomid + "&goods=" + URLEncoder.encode(goods) + "&autobuy=" + autobuy + "&ingame=" + ingame + "&udid=" + URLEncoder.encode(udid) + "&debug=" + debug + "&apilevel=" + apilevel;
        return str;
    }

}
