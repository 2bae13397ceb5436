/*
 * Implements WeChat login for the login layer. doLoginReq parses a JSON argument on the UI thread,
 * builds an IWXAPI for its appid and sends an authorization request. The result reaches
 * onLoginResult from WXEntryHandler, from a local failure, or from onResume when the user returns
 * while a request is pending. onLoginResult then waits until the game activity is visible and
 * hands a Lua return-table string to LoginApi.
 */
package com.pridarel.thirdparty.weixin;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.pridarel.login.ILoginInterface;
import com.pridarel.login.LoginApi;
import com.pridarel.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class WXLogin implements ILoginInterface {
	/**
	 * Set by the constructor, so the most recently built instance receives callbacks from the
	 * entry activity; it is null until one is built.
	 */
	private static WXLogin sInstance = null ;
    private IWXAPI mWXapi = null ;
    /**
     * True from sendReq until a result is reported; onResume uses it to detect a login that got no
     * answer.
     */
    private boolean logining = false ;

	public WXLogin() {
		sInstance = this ;
	}

	public static WXLogin getInstance() {
		return sInstance ;
	}
	
	@Override
	public void doLoginReq(final String args) {
		// A null or empty argument returns without reporting any result.
		if (TextUtils.isEmpty(args)) return ;
		
        Cocos2dxHelper.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject jso = new JSONObject(args) ;
					if(jso.length()==0)
					{
						// An empty JSON object reports ERR_COMM without contacting WeChat.
						WXLogin.this.onLoginResult(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_SENDAUTH, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM, "") ;
					}
					else
					{
						// A missing appid key throws JSONException and is reported as ERR_COMM.
						mWXapi = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), jso.getString("appid"), false) ;
						if( !mWXapi.isWXAppInstalled() )
						{
							ToastUtil.showToast(Cocos2dxActivity.getContext(), "请安装微信！", Toast.LENGTH_SHORT) ;
							WXLogin.this.onLoginResult(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_SENDAUTH, -6, "") ;
							return;
						}

						SendAuth.Req req = new SendAuth.Req();
						req.scope = "snsapi_userinfo";

						// state is optional and is sent only when the key is present.
						if (jso.has("state")) {
							req.state = jso.getString("state");
						}

						logining = true ;
						mWXapi.sendReq(req);
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace() ;
					WXLogin.this.onLoginResult(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_SENDAUTH, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM, "") ;
				}
			}
		} ) ;
	}
	
	// 等界面可见后再把结果传给脚本层，每200ms检查一次
	public void onLoginResult(final int cmdType, final int errCode, final String auth_code){
		// The flag is cleared before the wait, so an onResume during the polling does not report a
		// second result.
		logining = false ;

        final Timer timer = new Timer();       
        TimerTask timerTask = new TimerTask( ) {
             public void run( ) {
                 if(Cocos2dxHelper.isActivityVisible()) {
        			// For cmdType 1, errCode 0 and code "abc" this builds return {
        			// errcode=0,type="1",authcode="abc"}, and the timer is cancelled after this
        			// single delivery.
        			final String lua_ret = "return { errcode="+errCode+",type=\""+cmdType+"\",authcode=\"" + auth_code +"\"}";
        			LoginApi.onLoginResult(lua_ret);
        			timer.cancel();
                 }
             }
        };
        timer.schedule(timerTask, 200, 200);
	}

	@Override
	public String getType() {
		return "wechat";
	}

	public static void onResume(Context ctx) {
		if (getInstance() != null && getInstance().logining) {
			// Coming back while a login is pending reports ERR_USER_CANCEL with a placeholder code.
			getInstance().onLoginResult(com.tencent.mm.sdk.modelbase.ConstantsAPI.COMMAND_SENDAUTH, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL, "fake signal") ;
		}
	}
}
