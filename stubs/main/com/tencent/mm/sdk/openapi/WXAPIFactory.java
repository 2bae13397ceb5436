/*
 * Stand-in for the WeChat SDK (a sign-in and billing service that is not rebuilt here). WeChat
 * counts as installed only when the package com.tencent.mm is (never on a plain device); requests
 * are logged, never sent. WeChat answers by starting the app's entry activity with the extras
 * EXTRA_COMMAND_TYPE, EXTRA_ERR_CODE and, for a login, EXTRA_AUTH_CODE. See README.md.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelbase.ConstantsAPI;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
	public static final String EXTRA_ERR_CODE = "_wxapi_err_code";
	public static final String EXTRA_AUTH_CODE = "_wxapi_auth_code";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * This stub ignores checkSignature, unlike the WeChat SDK, which uses it to check the
	 * installed WeChat's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new LocalWXAPI(context.getApplicationContext(), appId);
	}

	private static class LocalWXAPI implements IWXAPI {
		private static final String TAG = "WXAPI";
		private final Context mContext;
		private String mAppId;

		LocalWXAPI(Context context, String appId) {
			mContext = context;
			mAppId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			// This stub only stores the id and reports whether WeChat is installed, where the
			// WeChat SDK registers the app with WeChat.
			mAppId = appId;
			return isWXAppInstalled();
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			StringBuilder sb = new StringBuilder("sendReq appid=").append(mAppId).append(' ')
					.append(req.getClass().getName()).append(" transaction=").append(req.transaction);
			if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req msgReq = (SendMessageToWX.Req) req;
				sb.append(" scene=").append(msgReq.scene);
				if (msgReq.message != null) {
					sb.append(" title=").append(msgReq.message.title)
							.append(" media=").append(msgReq.message.mediaObject == null ? null
									: msgReq.message.mediaObject.getClass().getSimpleName())
							.append(" thumb=").append(msgReq.message.thumbData == null ? 0 : msgReq.message.thumbData.length);
				}
			}
			boolean installed = isWXAppInstalled();
			Log.i(TAG, sb.append(installed ? "" : " (WeChat not installed)").toString());
			return installed;
		}

		@Override
		public boolean openWXApp() {
			boolean installed = isWXAppInstalled();
			Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE);
			if (installed && launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(launch);
			}
			return installed;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE)) {
				return false;
			}
			BaseResp resp;
			switch (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0)) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				SendAuth.Resp authResp = new SendAuth.Resp();
				authResp.code = intent.getStringExtra(EXTRA_AUTH_CODE);
				resp = authResp;
				break;
			case ConstantsAPI.COMMAND_PAY_BY_WX:
				resp = new PayResp();
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				resp = new SendMessageToWX.Resp();
				break;
			default:
				return false;
			}
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
			handler.onResp(resp);
			return true;
		}
	}
}
