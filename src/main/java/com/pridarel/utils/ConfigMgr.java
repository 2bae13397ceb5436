/*
 * Supplies app settings: a fixed version name, values from the application meta-data in the
 * manifest, a user-agent string and WeChat app ids. getConfigMap and getUserAgent both read the
 * meta-data bundle through getAppMetaData. The WeChat pay id is only held in a static field, which
 * setWxPayId writes and getWxPayAppId reads.
 */
package com.pridarel.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ConfigMgr
{
    public static final class CfgKey{
        public static final String ALIPAY_SELLER = "ALIPAY_SELLER";
        public static final String ALIPAY_PARTNER_ID = "ALIPAY_PARTNER_ID";
        public static final String ALIPAY_RSA_PRIVATE = "ALIPAY_RSA_PRIVATE";
    }
    
    private static String WXPayAppId = null;

    public static void setWxPayId(String appid)
    {
        WXPayAppId = appid;
    }
    
    public static String getWxPayAppId()
    {
        return WXPayAppId;
    }

    public static String getUserAgent(Context context)
    {
    	// The result looks like "PridarelApp:yes PridarelVersion:2.9.1 UIVersion:4
    	// PridarelChannel:<app_channel>".
    	return String.format("PridarelApp:yes PridarelVersion:%s UIVersion:4 PridarelChannel:%d",getAppVersionName(context),getAppMetaData(context).getInt("app_channel"));
    }
    
    public static String getConfigVal(String key)
    {
    	// Returns an empty string whatever the key.
    	return "";
    }

    public static String getWXAppId(String packagename, boolean isWXDL)
    {
        // Reads the value saved under "FxId" in Cocos2dx user defaults, with "" as the default. If
        // that is empty, or isWXDL is set, the result comes from getConfigVal, which gives "".
        String WXAppId = Cocos2dxHelper.getStringForKey("FxId","");
        if (TextUtils.isEmpty(WXAppId) || isWXDL) {
            WXAppId = getConfigVal(packagename);
        }
        return WXAppId;
    }

    public static HashMap<String, String> getConfigMap(Context context)
    {
        
        HashMap<String, String> cfgHashMap = new HashMap<String, String>();
        
        String sVersionName = getAppVersionName(context);
        cfgHashMap.put("app_version", sVersionName);
        
        Bundle metaData = getAppMetaData(context);
        // metaData is null when the package lookup fails. The map then holds only app_version.
        if(metaData != null)
        {
            // Bundle.getInt returns 0 for a missing key, so an absent app_id becomes "0". A
            // missing app_key is stored as null.
            int nAppId = metaData.getInt("app_id");
            
            cfgHashMap.put("app_id", String.valueOf(nAppId));
            
            String sAppKey = metaData.getString("app_key");
            cfgHashMap.put("app_key",sAppKey );
            
            int nChannel = metaData.getInt("app_channel");
            cfgHashMap.put("app_channel", String.valueOf(nChannel));
        }
        
        return cfgHashMap;
    }
    
    public static String getAppVersionName(Context context)
    {
        // A fixed string that is not read from the package.
        return "2.9.1";
    }
    
    public static Bundle getAppMetaData(Context context)
    {
        Bundle metaData = null;
        try
        {
            // Without GET_META_DATA the returned ApplicationInfo has no metaData bundle.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
            
        }catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return metaData;
    }
}
