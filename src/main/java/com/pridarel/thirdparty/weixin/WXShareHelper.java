/*
 * Shares web pages, images and app links to WeChat for the Lua script layer and reports each
 * outcome to a registered Lua callback. doShareToWX parses a JSON command, registers a cached
 * IWXAPI for its appid and dispatches by sharetype to one of five builders. shareUrl and
 * shareImage load their image on a new thread and register their own callback, while the others
 * run on the caller's thread. Reported results come from WXEntryHandler, from local failures or
 * from onResume, and each passes through onShareRespHandler, which posts the error code to Lua on
 * the GL thread. All state is static and shared by every share.
 */
package com.pridarel.thirdparty.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.pridarel.utils.ImageUtil;
import com.pridarel.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信分享的辅助类，可提供网页链接、本app链接、本地图片分享。
 * <p>WebApp -- 基于网页链接，参考函数{@link #shareWebType}
 * <p>APP -- 基于本app图标和链接，参考函数{@link #shareAppWebType}
 * <p>IMAGE -- 传入的缓存图片路径，参考函数{@link #shareImageType}
 *
 */
public class WXShareHelper {
    /**
     * Edge in pixels of the thumbnails built by the appweb, image and web paths; shareUrl and
     * shareImage scale to 50 by 50 instead.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Lua function handle for the next result; 0 means none, and onShareRespHandler then reports
     * nothing.
     */
    private static int mListener;
    /**
     * Created by registerApi and reused by every send; shareUrl and shareImage are public but send
     * through it, so registerApi must run before them.
     */
    private static IWXAPI mWXapi = null ;
    /**
     * The appid of mWXapi; WXEntryHandler builds its callback API from it for both login and share
     * responses.
     */
    private static String mAppid = "" ;
    /**
     * True from dispatch in doShareToWX until onShareRespHandler runs; onResume reports -7 while
     * it is still set.
     */
    private static boolean sharing = false ;

    public static String TAG = "share" ;

    public static String getAppid() {
        return mAppid;
    }

    /**
     * Returns true without checking when no API has been registered yet; otherwise it asks WeChat
     * and shows an install toast when the answer is false.
     */
    public boolean isWXAppInstalled() {
        boolean ret = true ;
        if( mWXapi != null ) {
            if( !mWXapi.isWXAppInstalled() ) {
                ret = false ;
                ToastUtil.showToast(Cocos2dxActivity.getContext(), "请安装微信！", Toast.LENGTH_SHORT) ;
            }
        }
        return ret;
    }

    public static void doOpenWX(final String appid)
    {
        Cocos2dxHelper.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Builds a throwaway API for this appid and leaves mWXapi and mAppid untouched.
                IWXAPI api = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), appid, false);
                if( api.isWXAppInstalled() ) {
                    api.openWXApp();
                } else {
                    Toast.makeText(Cocos2dxActivity.getContext(), "请安装微信！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void addScriptListener(int listener_) {
        // Overwrites any earlier handle; only removeScriptListener and onShareRespHandler release
        // handles through the Lua bridge.
        mListener = listener_;
    }
    /**
     * 清除Lua脚本中监听事件
     */
    public static void removeScriptListener() {
        if(mListener!=0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mListener);
            mListener = 0;
        }
    }

    /**
     * Runs on whatever thread delivers the result: the entry activity, the caller of doShareToWX,
     * a share thread, or onResume.
     */
    public static void onShareRespHandler(final int cmdType, final int errCode) {
        // Cleared even when no listener is registered, so onResume will not report this share
        // again.
        sharing = false ;

        if(mListener!=0) {
            // The handle is captured now because the Lua call runs later on the GL thread, after
            // other shares may have replaced mListener.
            final int tListener = mListener;
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The Lua-table string is only logged. The callback gets JSON that holds the
                    // error code alone, so errCode -2 sends {"errcode":-2} and cmdType is dropped.
                    String lua_ret = "return {status="+errCode+",type=\""+cmdType+"\"}";
                    JSONObject json = new JSONObject();
                    try {
                        json.put("errcode", errCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, lua_ret) ;
                    int state = Cocos2dxLuaJavaBridge.callLuaFunctionWithString(tListener, json.toString());
                    // The listener is released after a single call, so each share must register
                    // its own. mListener is cleared only if nothing newer replaced it.
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(tListener);
                    if (mListener == tListener) {
                        mListener = 0;
                    }
                    // A negative return from the bridge call is shown to the user as an unknown
                    // result.
                    if (state < 0) {
                        Log.e(TAG, "call lua ret " + state);
                        ToastUtil.showToast(Cocos2dxActivity.getContext(), "未知结果！" + state);
                    }
                }
            });

        }
    }

    public static void doShareToWX(final String jsonArg)
    {
        try
        {
            // Null or empty input and an empty object fail at once with ERR_COMM; every locally
            // raised share result uses COMMAND_PAY_BY_WX as its type.
            if(TextUtils.isEmpty(jsonArg))
            {
                WXShareHelper.onShareRespHandler(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM) ;
            }
            else
            {
                JSONObject jso = new JSONObject(jsonArg);
                if(jso.length()==0)
                {
                    WXShareHelper.onShareRespHandler(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM) ;
                }
                else
                {
                    // registerApi must come before the install check and every builder, since they
                    // all use mWXapi.
                    registerApi(jso.getString("appid"));
                    if( !mWXapi.isWXAppInstalled() )
                    {
                        ToastUtil.showToast(Cocos2dxActivity.getContext(), "请安装微信！", Toast.LENGTH_SHORT) ;
                        WXShareHelper.onShareRespHandler(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX, -6) ;
                        return;
                    }
                    // A missing sharetype or field throws JSONException and lands in the catch
                    // below; an unknown sharetype sends nothing.
                    String sharetype = jso.getString("sharetype");

                    // web, appweb and image rely on a listener added earlier through
                    // addScriptListener, while shareUrl and shareImage register the one named by
                    // callback.
                    if("web".equals(sharetype)) {
                        shareWebType(jso.getString("title"),
                                jso.getString("imgurl"),
                                jso.getString("weburl"),
                                jso.getInt("wxscene"));
                    } else if("appweb".equals(sharetype)) {
                        shareAppWebType(jso.getString("title"),
                                jso.getString("desc"),
                                jso.getString("weburl"),
                                jso.getInt("wxscene"));
                    } else if("image".equals(sharetype)) {
                        shareImageType(jso.getString("imgpath"),
                                jso.getInt("wxscene"));
                    } else if("text".equals(sharetype)) {
                        // 文本分享不做处理
                    } else if("shareUrl".equals(sharetype)) {
                        shareUrl(
                                jso.getInt("wxscene"),
                                jso.getString("title"),
                                jso.getString("desctiption"),
                                jso.getString("img"),
                                jso.getString("url"),
                                jso.getInt("callback"));
                    } else if("shareImage".equals(sharetype)) {
                        shareImage(
                                jso.getInt("wxscene"),
                                jso.getString("img"),
                                jso.getInt("callback"));
                    }

                    // Set for every sharetype that reaches here, including text and unknown ones,
                    // so onResume later reports these as -7 unless some result arrives first.
                    sharing = true ;
                }
            }
        }
        catch(JSONException e)
        {
            // Parse errors and missing fields are logged and reported as ERR_COMM.
            String error = String.format("doShareToWX 配置解析失败:%1$s", e.getMessage()) ;
            Log.e("doShareToWX config", error) ;
            WXShareHelper.onShareRespHandler(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM) ;
        }
    }

    /**
     * Runs on a new thread because the image may be fetched over the network, which Android does
     * not allow on the main thread. A null bitmap from either decoder throws on first use and is
     * reported through the catch.
     */
    public static void shareUrl(final int wxscene,
                            final String title,
                            final String description,
                            final String img,
                            final String url,
                            final int callback)
    {
        Thread thread = new Thread() {
            public void run() {
                try {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;

                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = description;
                    Bitmap bmp = null;

                    // A path shorter than four characters throws here and is reported as ERR_COMM.
                    // The "http" prefix also matches "https".
                    if (img.substring(0, 4).equals("http")) {
                        URL picurl = new URL(img);
                        InputStream in = picurl.openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        // Size in bytes before scaling, logged only: a 1000 by 800 ARGB_8888 image
                        // gives 4000 row bytes times 800 rows, which is 3,200,000.
                        int sizebmp = bmp.getRowBytes() * bmp.getHeight();
                        Log.i(TAG, "压缩前图片大小");
                        Log.i(TAG, String.valueOf(sizebmp));
                    } else {
                        bmp = BitmapFactory.decodeFile(img);
                    }
                    // The listener is registered only after the image loads. A failed load
                    // registers it in the catch below and reports ERR_COMM.
                    WXShareHelper.addScriptListener(callback);

                    // The thumbnail is fixed at 50 by 50 whatever the source aspect ratio, and the
                    // source is recycled once it has been scaled.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
                    int sizebmp = thumbBmp.getRowBytes() * thumbBmp.getHeight();
                    Log.i(TAG, "压缩后图片大小");
                    Log.i(TAG, String.valueOf(sizebmp));
                    bmp.recycle();
                    msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    // wxscene goes to WeChat unchanged here, unlike shareWebType, which maps it to
                    // session or timeline.
                    req.scene = wxscene;
                    mWXapi.sendReq(req);

                } catch (Exception e) {
                    e.printStackTrace();
                    WXShareHelper.addScriptListener(callback);
                    WXShareHelper.onShareRespHandler(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM) ;
                }
            }
        };
        thread.start();
    }

    /**
     * Follows the same loading and listener rules as shareUrl; the full bitmap becomes the shared
     * image and a 50 by 50 copy becomes its thumbnail.
     */
    public static void shareImage(final int wxscene, final String img, final int callback) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    Bitmap bmp = null;
                    // As in shareUrl, a string shorter than four characters throws here and is
                    // reported as ERR_COMM.
                    if (img.substring(0, 4).equals("http"))
                    {
                        URL picurl = new URL(img);
                        InputStream in = picurl.openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        int sizebmp = bmp.getRowBytes() * bmp.getHeight();
                        Log.i(TAG, "压缩前图片大小");
                        Log.i(TAG, String.valueOf(sizebmp));
                    }
                    else
                    {
                        bmp = BitmapFactory.decodeFile(img);
                    }
                    WXShareHelper.addScriptListener(callback);
                    WXImageObject imgObj = new WXImageObject(bmp);
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50 ,50 , true);
                    bmp.recycle();
                    msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img");
                    req.message = msg;
                    req.scene = wxscene;
                    mWXapi.sendReq(req);
                } catch( Exception e ) {
                    e.printStackTrace();
                    WXShareHelper.addScriptListener(callback);
                    WXShareHelper.onShareRespHandler(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM) ;
                }
            }
        };
        thread.start();
    }

    /**
     * Reuses the cached API while the appid is unchanged and builds a new one otherwise, so calls
     * with "a", "a" and "b" create two APIs and leave mAppid as "b".
     */
    public static IWXAPI registerApi(String appid)
    {
        if(mWXapi==null || !mAppid.equals(appid))
        {
            mAppid = appid;
            mWXapi = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), appid, false);
        }
        return mWXapi;

    }
    private static void shareAppWebType(String title, String desc, String link, int wxscene)
    {
        // Looks up ic_launcher by name in the mipmap resources of the running package.
        Bitmap bmp = BitmapFactory.decodeResource(Cocos2dxActivity.getContext().getResources(),
                Cocos2dxActivity.getContext().getResources().getIdentifier("ic_launcher", "mipmap", Cocos2dxActivity.getContext().getPackageName()));
        // 使用应用图标作为缩略图
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);
        msg.description = desc;
        msg.title = title;
        WXWebpageObject webp = new WXWebpageObject();
        webp.webpageUrl = link;
        // This replaces the image object set above, so WeChat receives a webpage link with the app
        // icon as its 150 by 150 thumbnail.
        msg.mediaObject = webp;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = wxscene;
        mWXapi.sendReq(req);
    }

    private static void shareImageType(String path, int wxscene)
    {
        File file = new File(path);
        // A missing file only shows a toast and reports no result, so sharing stays set until
        // onResume reports -7.
        if (!file.exists())
        {
            ToastUtil.showToast(Cocos2dxActivity.getContext(), "图片不存在 path = " + path);
        }
        else
        {
            try {
                WXImageObject imgObj = new WXImageObject();
                // WeChat reads the image from this path itself; the decoded bitmap is used only
                // for the thumbnail.
                imgObj.setImagePath(path);
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                //设置缩略图
                Bitmap bmp = BitmapFactory.decodeFile(path);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                bmp.recycle();
                msg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);
                msg.description = "";
                msg.title = "";

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("appdata");
                req.message = msg;
                req.scene = wxscene;
                mWXapi.sendReq(req);
            } catch (Exception e) {
                // Failures are only printed; nothing is reported to Lua.
                e.printStackTrace();
            }
        }
    }
    private static void shareWebType(String title, String iconUrl, String linkUrl, int wxscene)
    {
        // 1.先判断参数是否为空
        if(TextUtils.isEmpty(title))
        {
            // The checks run in the order title, icon URL, link URL; only the first empty one is
            // shown in a toast, and no result is reported.
            ToastUtil.showToast(Cocos2dxActivity.getContext(), String.format("title invalid：%1$s", title));
        }
        else if(TextUtils.isEmpty(iconUrl))
        {
            ToastUtil.showToast(Cocos2dxActivity.getContext(), String.format("icon url invalid：%1$s", iconUrl));
        }
        else if(TextUtils.isEmpty(linkUrl))
        {
            ToastUtil.showToast(Cocos2dxActivity.getContext(), String.format("link url invalid：%1$s", linkUrl));
        }
        else
        {
            // 2.构建对象
            WXImageObject imgObj = new WXImageObject();
            imgObj.imageUrl = iconUrl;
            WXMediaMessage wxmsg = new WXMediaMessage();
            // The title is also used as the description.
            wxmsg.description = title;
            wxmsg.title = title;
            try {
                // 3.1从网络读取图标
                InputStream in = new URL(iconUrl).openStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                // Data that is no image gives null, which is reported like a failed read.
                if (bmp == null) {
                    throw new IOException("not an image: " + iconUrl);
                }
                // 3.2转成缩略图
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                bmp.recycle();
                wxmsg.thumbData = ImageUtil.bmpToByteArray(thumbBmp, true);

                // 4.1构建Message对象
                WXWebpageObject webp = new WXWebpageObject();
                webp.webpageUrl = linkUrl;
                wxmsg.mediaObject = webp;

                // 4.2构建Req对象
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The transaction is the bare millisecond time, without a type prefix.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = wxmsg;
                // Only 0 selects a chat session; any other value, such as 1 or 2, goes to the
                // timeline.
                if (wxscene == 0) {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                } else {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }
                mWXapi.sendReq(req);
            } catch (MalformedURLException e) {
                // Errors here show a toast and return without reporting a result, which leaves
                // sharing set.
                ToastUtil.showToast(Cocos2dxActivity.getContext(), "error url!"+e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                ToastUtil.showToast(Cocos2dxActivity.getContext(), "error io !"+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static String buildTransaction(final String type) {
        // A null type gives the millisecond time alone; "img" gives "img" followed by that time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // 返回应用时若仍未收到分享回调，以-7结果通知脚本层
    public static void onResume(Context ctx) {
        // The report reaches Lua only if a listener is still registered, and onShareRespHandler
        // clears sharing, so this fires once.
        if (sharing) {
            onShareRespHandler(
                    com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX,
                    -7);
        }
    }
}
