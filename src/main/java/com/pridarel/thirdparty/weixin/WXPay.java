/*
 * Starts WeChat payments from an order's extra data and reports each outcome to PayApi. doPayReq
 * reads the appid and signed fields from a JSON object, stores the appid where WXEntryHandler
 * reads it for the callback, and sends a PayReq. Results arrive from the entry activity, from
 * local failures, or from onResume when the app regains focus while a payment is still pending.
 */
package com.pridarel.thirdparty.weixin;

import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.pridarel.pay.IPayInterface;
import com.pridarel.pay.OrderBean;
import com.pridarel.pay.PayApi;
import com.pridarel.utils.ToastUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPay implements IPayInterface {
	final static String PAY_TYPE = "wechat" ;

	/**
	 * Set by the constructor; the entry activity and onResume reach the payment object only
	 * through it.
	 */
	private static WXPay sInstance = null ;
	/**
	 * Static so that WXEntryHandler, a separate activity, can build its callback API with the
	 * appid of the current order.
	 */
	private static String APP_ID = "" ;
	/**
	 * Set just before sendReq and cleared by onPayResult; onResume reports ERR_USER_CANCEL while
	 * it is true.
	 */
	private boolean paying = false ;

	public WXPay() {
		sInstance = this ;
	}

	public static WXPay getInstance() {
		return sInstance ;
	}

	static String getAppid() {
		return APP_ID ;
	}

	@Override
	public void initCfg(final String params) {

	}

	@Override
	public void doPayReq(OrderBean pay_bean) {
		//解析 extra_data
		JSONObject result = (JSONObject)pay_bean.getExtraData() ;
		try {
			if(result==null) {
				// Null extra data shows a toast and reports ERR_COMM; paying stays false.
				ToastUtil.showToast(Cocos2dxActivity.getContext(), "下单失败!！");
				onPayResult(PAY_TYPE, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM);
			} else {
				// The appid is read first, so a later missing field throws JSONException with
				// APP_ID already updated.
				APP_ID = result.getString("appid") ;
				IWXAPI msgApi = WXAPIFactory.createWXAPI(Cocos2dxActivity.getContext(), APP_ID);

				msgApi.registerApp(APP_ID);
				if( !msgApi.isWXAppInstalled() ) {
					Toast.makeText(Cocos2dxActivity.getContext(), "请安装微信！", Toast.LENGTH_SHORT).show();
					// -6 means WeChat is not installed, as for login and share.
					onPayResult(PAY_TYPE, -6);
				} else {
					PayReq req = new PayReq();
					req.appId		= APP_ID ;
					// Every signed field is required; any absent key throws JSONException, which
					// shows a toast with its message and reports ERR_COMM.
					req.partnerId	= result.getString("partnerid");
					req.prepayId	= result.getString("prepayid");
					req.nonceStr	= result.getString("noncestr");
					req.packageValue= result.getString("package");
					req.timeStamp	= result.getString("timestamp");
					req.sign		= result.getString("sign");

					this.paying = true ;
					msgApi.sendReq(req);
				}
			}
		} catch (JSONException e) {
			ToastUtil.showToast(Cocos2dxActivity.getContext(), "下单失败！"+e.getMessage());
			e.printStackTrace() ;
			onPayResult(PAY_TYPE, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_COMM);
		}
	}

	/**
	 * The entry activity and onResume use this overload; like the two-argument one, it clears the
	 * flag and reports to PayApi.
	 */
	public void onPayResult(String payType, int errCode, String errStr) {
		onPayResult(payType, errCode) ;
	}

	@Override
	public String getType() {
		return PAY_TYPE;
	}

	public static void onResume(Context ctx) {
		if (getInstance() != null && getInstance().paying) {
			getInstance().onPayResult(PAY_TYPE, com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL, "fake signal") ;
		}
	}

	@Override
	public void onPayResult(String payType, int errCode) {
		this.paying = false;
		PayApi.onPayResult(payType, errCode);
	}
}
