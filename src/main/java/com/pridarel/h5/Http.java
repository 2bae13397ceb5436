package com.pridarel.h5;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * H5支付的网络请求与网页
 */
public class Http {

	private static final String TAG = "Http";
	private static final String WEIXIN_SCHEME = "weixin://";
	private static final String ALIPAY_SCHEME = "alipays://";

	/**
	 * Posts the form data with the user id to url off the UI thread. The response body reaches
	 * handler as H5Api.HTTPSUCCESS with the body as obj; any failure as H5Api.HTTPFAIL.
	 */
	public static void parseData(final String url, final Handler handler, final String data, final int userid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write((data + "&userid=" + userid).getBytes("UTF-8"));
					out.close();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) != -1;) {
						body.write(buf, 0, n);
					}
					in.close();
					conn.disconnect();
					handler.obtainMessage(H5Api.HTTPSUCCESS, body.toString("UTF-8")).sendToTarget();
				} catch (Exception e) {
					Log.e(TAG, "parseData " + url, e);
					handler.obtainMessage(H5Api.HTTPFAIL).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Loads the WeChat web-pay page with the Referer it demands; the weixin:// link it leads to
	 * goes to H5Api.handler as H5Api.WEIXIN1.
	 */
	public static void dialogweixin(String url, String referer, Context context) {
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("Referer", referer);
		final Dialog dialog = new Dialog(context);
		WebView webView = showWebDialog(dialog, new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				if (link.startsWith(WEIXIN_SCHEME)) {
					H5Api.handler.obtainMessage(H5Api.WEIXIN1, link).sendToTarget();
					dialog.dismiss();
				} else {
					view.loadUrl(link, headers);
				}
				return true;
			}
		});
		webView.loadUrl(url, headers);
	}

	/**
	 * Whether an installed app answers alipays:// links.
	 */
	public static boolean checkAliPayInstalled(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ALIPAY_SCHEME + "platformapi/startApp"));
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	/**
	 * Posts data to the Alipay web-pay url; the alipays:// link it leads to is opened in the app.
	 */
	public static void dialog(String url, String data, final Context context) {
		final Dialog dialog = new Dialog(context);
		WebView webView = showWebDialog(dialog, new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				if (!link.startsWith(ALIPAY_SCHEME)) {
					return false;
				}
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				dialog.dismiss();
				return true;
			}
		});
		webView.postUrl(url, data == null ? new byte[0] : data.getBytes());
	}

	private static WebView showWebDialog(Dialog dialog, WebViewClient client) {
		WebView webView = new WebView(dialog.getContext());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(client);
		dialog.setContentView(webView);
		dialog.show();
		return webView;
	}
}
