/*
 * Receives WeChat SDK callbacks in a short-lived activity and routes each response to the login,
 * pay or share helper. onCreate and onNewIntent hand the current intent to an IWXAPI built with
 * the appid of the pending operation: WXPay's for pay commands and WXShareHelper's for everything
 * else. onResp dispatches by response type and then finishes the activity. The static onResume
 * lets the host ask every helper to report an operation that got no answer.
 */
package com.pridarel.thirdparty.weixin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WXEntryHandler extends Activity implements IWXAPIEventHandler
{
	/**
	 * Maps SDK error codes to short status texts; a code not listed here gives null from get.
	 */
	static HashMap<Integer, String> mStateCode = new HashMap<Integer, String>() ;
	
	static {
		mStateCode.put(com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_OK, "成功！") ;
		mStateCode.put(com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM, "错误！") ;
		mStateCode.put(com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL, "取消！") ;
		mStateCode.put(com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_SENT_FAILED, "失败！") ;
		mStateCode.put(com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_AUTH_DENIED, "拒绝！") ;
		mStateCode.put(com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_UNSUPPORT, "不支持！") ;
	}
	
	private IWXAPI api;
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String wx_appid = "" ;
    	// The command type comes from an intent extra and is 0 when absent; login and share both
    	// use the appid that WXShareHelper last registered.
    	int command_type = getIntent().getIntExtra("_wxapi_command_type", 0) ;
    	if (command_type != com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX) {
    		wx_appid = WXShareHelper.getAppid() ;
    	} else {
    		wx_appid = WXPay.getAppid() ;
    	}
        
    	api = WXAPIFactory.createWXAPI(this, wx_appid, false);
		api.registerApp(wx_appid);
		api.handleIntent(getIntent(), this);
    }

	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent) ;
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("share", "微信开始回调onResp") ;
		Log.i("share", String.valueOf(resp.errCode)) ;
		Log.i("share", String.valueOf(resp.getType())) ;
		
		// msg is only used for pay, and the three-argument onPayResult ignores its text.
		String msg = mStateCode.get(resp.errCode);
		if (resp.getType() == com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_SENDAUTH) {
			String code = "" ;
			if (resp.errCode == com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_OK) {
				code = ((SendAuth.Resp)resp).code ;
			}
			
			WXLogin.getInstance().onLoginResult(resp.getType(), resp.errCode, code) ;
		} else if (resp.getType() == com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_PAY_BY_WX){
			WXPay.getInstance().onPayResult("wechat", resp.errCode, "支付"+msg) ;
		} else {
			WXShareHelper.onShareRespHandler(resp.getType(), resp.errCode);
		}
		
		// Every response, whatever its type, closes the activity.
		finish() ;		
	}
	
	/**
	 * Each helper checks its own in-flight flag and reports any operation that is still pending
	 * itself.
	 */
	public static void onResume(Context ctx) {
		WXLogin.onResume(ctx) ;
		WXShareHelper.onResume(ctx) ;
		WXPay.onResume(ctx) ;
	}
}
