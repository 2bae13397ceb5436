/*
 * Shows a web page from the intent's url, posting data to it when data is given, and watches each
 * link it navigates to. Links the regexp_goon pattern finds stay in the page; the first other link
 * is handed to H5Api.cback and closes the activity. jscode, when given, runs after each page
 * finishes loading.
 */
package com.pridarel.h5;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Pattern;

/**
 * The Alipay web-pay page, used when the Alipay app is missing. Links that match regexp_goon keep
 * loading here; any other link ends the page and goes to H5Api.cback.
 */
public class ZhiFuBaoActivity extends Activity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");
		String data = getIntent().getStringExtra("data");
		String regexpGoon = getIntent().getStringExtra("regexp_goon");
		final String jscode = getIntent().getStringExtra("jscode");
		// An empty or missing regexp_goon yields no pattern, so each link the WebView asks about
		// then ends the page.
		final Pattern goon = TextUtils.isEmpty(regexpGoon) ? null : Pattern.compile(regexpGoon);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// find() matches anywhere in the link, not the whole link; returning false lets
				// the WebView load it itself.
				if (goon != null && goon.matcher(link).find()) {
					return false;
				}
				if (H5Api.cback != null) {
					H5Api.cback.getResylt(link);
				}
				finish();
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String link) {
				if (!TextUtils.isEmpty(jscode)) {
					view.evaluateJavascript(jscode, null);
				}
			}
		});
		setContentView(mWebView);

		if (TextUtils.isEmpty(data)) {
			mWebView.loadUrl(url);
		} else {
			mWebView.postUrl(url, data.getBytes());
		}
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}
}
