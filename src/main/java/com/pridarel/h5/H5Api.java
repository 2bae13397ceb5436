/*
 * Starts an H5 payment from a JSON settings string or from a ready order result. unAgent stores
 * the settings in static fields, builds the request body with Spliced.InitHttp and the order URL,
 * and passes both to Http.parseData along with the static handler. On HTTPSUCCESS the handler
 * parses the body and dispatches on the stored type to WXPayH5 or ZFBPayH5; agent runs the same
 * dispatch for a result string it is given directly. All state is static and shared, so context
 * and type come from whichever call set them last.
 */
package com.pridarel.h5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pridarel.utils.ToastUtil;

import org.json.JSONObject;

public class H5Api {
	/**
	 * Each unAgent call overwrites only the keys present in its JSON, so absent keys keep the
	 * values from earlier calls.
	 */
	private static int app_id = 0;
	private static int channel_id = 0;
	private static String version = "";
	private static String devicecode = "";
	private static int region = 0;
	private static int debug = 0;
	private static int userid = 0;
	private static String type = "";
	private static String goods = "";
	private static int autobuy = 0;
	private static int ingame = 0;
	private static int roomid = 0;
	private static String domain = "";
	/**
	 * Overwritten by both unAgent and agent; the handler, WXPayH5 and ZFBPayH5 all use whichever
	 * context was set last.
	 */
	private static Context context;
	public static Callback cback;

	// 微信/支付宝支付类型字符串的hashCode
	private static int wxcode = -682073453;
	/**
	 * Both dispatch paths act only on these two values; any other type gets no payment step and no
	 * toast.
	 */
	private static int alicode = 1727531191;
	/**
	 * Codes that handler reads from msg.what; URL is accepted but has no action.
	 */
	public static final int HTTPSUCCESS = 1;
	public static final int HTTPFAIL = 2;
	public static final int URL = 3;
	public static final int WEIXIN1 = 4;

	public static void unAgent(String json, Context con, Callback callback) {
		try {
			cback = callback;
			context = con;
			// A null or empty json does nothing, although callback and context have already been
			// stored; a JSON object with no keys also returns before any request is made.
			if (!TextUtils.isEmpty(json)) {
				JSONObject jso = new JSONObject(json);
				if (jso == null || jso.length() == 0)
					return;
				if (jso.has("app_id"))
					app_id = jso.getInt("app_id");
				if (jso.has("channel_id"))
					channel_id = jso.getInt("channel_id");
				if (jso.has("version"))
					version = jso.getString("version");
				if (jso.has("devicecode"))
					devicecode = jso.getString("devicecode");
				if (jso.has("region"))
					region = jso.getInt("region");
				if (jso.has("debug"))
					debug = jso.getInt("debug");
				if (jso.has("type"))
					type = jso.getString("type");
				if (jso.has("goods"))
					goods = jso.getString("goods");
				if (jso.has("userid"))
					userid = jso.getInt("userid");
				if (jso.has("autobuy"))
					autobuy = jso.getInt("autobuy");
				if (jso.has("ingame"))
					ingame = jso.getInt("ingame");
				if (jso.has("roomid"))
					roomid = jso.getInt("roomid");
				if (jso.has("domain"))
					domain = jso.getString("domain");

				int apilevel = Build.VERSION.SDK_INT;
				// userid is left out of the body and passed to Http.parseData on its own; apilevel
				// is the device's SDK level.
				String data = Spliced.InitHttp(type, roomid, goods, autobuy, ingame, devicecode, debug, apilevel);
				String url = "https://" + domain + "/order/new/" + app_id + "/" + channel_id + "/" + version
						+ "/" + region + "?format=json";
				Http.parseData(url, handler, data, userid);
			}
		} catch (Exception e) {
			// Malformed JSON or getInt on a non-numeric value ends up here; fields assigned before
			// the failure keep their new values.
			ToastUtil.showToast(context, "调起支付失败:json解析异常");
		}
	}

	protected static String getReferer(String returnurl) {
		int index = returnurl.indexOf("pay.");
		String str = returnurl.substring(index);
		int index1 = str.indexOf("/");
		// referer取到"pay."所在域名为止（其后第一个"/"之前）
		String referer = returnurl.substring(0, index) + str.substring(0, index1);
		if (referer.contains("https")) {
			referer = referer.replace("https", "http");
		}
		return referer;
	}

	/**
	 * Runs the same dispatch as the HTTPSUCCESS case, but matches on the type argument, which
	 * shadows the static field, instead of on the type stored by unAgent.
	 */
	public static void agent(Context con, String type, String result) {
		try {
			context = con;
			JSONObject json = new JSONObject(result);
			if (wxcode == type.hashCode()) {
				if (json.has("callbackurl")) {
					String weixincallback = json.getString("callbackurl");
					JSONObject ext = json.getJSONObject("ext");
					if (ext.has("returnurl")) {
						String returnurl = ext.getString("returnurl");
						String referer = getReferer(returnurl);
						WXPayH5(weixincallback, referer);
					} else {
						ToastUtil.showToast(context, "调起支付失败:无returnurl");
					}
				} else {
					// Without callbackurl, msg is toasted only when both status and msg are
					// present and status is non-zero; otherwise nothing is shown.
					if (json.has("status")) {
						int status = json.getInt("status");
						if (json.has("msg")) {
							String errormsg = json.getString("msg");
							if (status != 0) {
								ToastUtil.showToast(context, errormsg);
							}
						}
					}
				}
			}
			if (alicode == type.hashCode()) {
				if (json.has("ext")) {
					String url = null, data = null, regexp_goon = null, jscode = null;
					// ext is read with getString, so it may be a JSON object or a string holding
					// JSON, and both parse into extObj; missing keys stay null and are passed on
					// as null.
					String ext = json.getString("ext");
					JSONObject extObj = new JSONObject(ext);
					if (extObj.has("url")) {
						url = extObj.getString("url");
					}
					if (extObj.has("data")) {
						data = extObj.getString("data");
					}
					if (extObj.has("regexp_goon")) {
						regexp_goon = extObj.getString("regexp_goon");
					}
					if (extObj.has("jscode")) {
						jscode = extObj.getString("jscode");
					}

					ZFBPayH5(url, data, regexp_goon, jscode);
				} else {
					if (json.has("status")) {
						int status = json.getInt("status");
						if (json.has("msg")) {
							String errormsg = json.getString("msg");
							if (status != 0) {
								ToastUtil.showToast(context, errormsg);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			ToastUtil.showToast(context, "调起支付失败:json异常");
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that first
	 * loads H5Api. HTTPSUCCESS expects the response body as a String in msg.obj and dispatches on
	 * the static type from the last unAgent call.
	 */
	public static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case HTTPFAIL:
					try {
						// Each case has its own try and the outer catch adds one more guard, so no
						// failure propagates out of handleMessage.
						ToastUtil.showToast(context, "调起支付失败:下单失败");
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case HTTPSUCCESS:
					try {
						String body = (String) msg.obj;
						JSONObject json = new JSONObject(body);

						if (wxcode == type.hashCode()) {
							if (json.has("callbackurl")) {
								String callback = json.getString("callbackurl");
								JSONObject ext = json.getJSONObject("ext");
								if (ext.has("returnurl")) {
									String returnurl = ext.getString("returnurl");
									String referer = getReferer(returnurl);
									WXPayH5(callback, referer);
								} else {
									ToastUtil.showToast(context, "调起支付失败:无returnurl");
								}
							} else {
								if (json.has("status")) {
									int status = json.getInt("status");
									if (json.has("msg")) {
										String errormsg = json.getString("msg");
										if (status != 0) {
											ToastUtil.showToast(context, errormsg);
										}
									}
								}
							}
						}
						if (alicode == type.hashCode()) {
							if (json.has("ext")) {
								String url = null, data = null, regexp_goon = null, jscode = null;
								String ext = json.getString("ext");
								JSONObject extObj = new JSONObject(ext);
								if (extObj.has("url")) {
									url = extObj.getString("url");
								}
								if (extObj.has("data")) {
									data = extObj.getString("data");
								}
								if (extObj.has("regexp_goon")) {
									regexp_goon = extObj.getString("regexp_goon");
								}
								if (extObj.has("jscode")) {
									jscode = extObj.getString("jscode");
								}

								ZFBPayH5(url, data, regexp_goon, jscode);
							} else {
								if (json.has("status")) {
									int status = json.getInt("status");
									if (json.has("msg")) {
										String errormsg = json.getString("msg");
										if (status != 0) {
											ToastUtil.showToast(context, errormsg);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case URL:

					break;

				case WEIXIN1:
					try {
						// msg.obj must be a String; a null value fails in Log.i or Uri.parse and
						// is caught below.
						String result = (String) msg.obj;
						Log.i("weixin", result);
						// 通过系统VIEW意图打开支付地址
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(result));
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	// 微信H5的支付
	private static void WXPayH5(String path, final String referer) {
		// Hands the callback URL and the derived referer to Http.dialogweixin along with the
		// shared context.
		Http.dialogweixin(path, referer, context);
	}

	// 支付宝H5的支付
	private static void ZFBPayH5(String url, String data, String regexp_goon, String jscode) {
		try {
			// If checkAliPayInstalled is true, url and data go to Http.dialog; otherwise all four
			// values, any of them possibly null, go as extras to ZhiFuBaoActivity.
			if (Http.checkAliPayInstalled(context)) {
				Http.dialog(url, data, context);
			} else {
				Intent intent = new Intent(context, ZhiFuBaoActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("data", data);
				intent.putExtra("regexp_goon", regexp_goon);
				intent.putExtra("jscode", jscode);
				context.startActivity(intent);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
