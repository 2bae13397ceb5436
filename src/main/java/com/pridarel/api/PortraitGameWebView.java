/*
 * Shows a URL passed in the launching Intent in a full-screen WebView under a title bar built in
 * code, which holds a back label, the Intent's title and a close label. onCreate builds the view
 * tree, sets up the WebView's settings, clients and the "webviewController" JavaScript bridge,
 * then loads the URL. Pages drive the header through JsInteraction.refreshWebViewHeader, the only
 * place where the back label becomes visible or the title changes after start-up. The close label
 * finishes the activity, and onDestroy tears the WebView down.
 */
package com.pridarel.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarel.utils.AndroidBug5497Workaround;

public class PortraitGameWebView extends Activity {
	/**
	 * Created in onCreate and then read by the click handlers, the JavaScript bridge and
	 * onDestroy; it is null only before onCreate runs, which is the case onDestroy guards against.
	 */
	private WebView mWebView = null;
	private TextView mTitle = null;
	private TextView mBackBtn = null;
	private TextView mRightBtn = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Either extra may be absent: a missing title leaves the header blank until a page sets
		// one, and the URL goes straight to loadUrl at the end of onCreate.
		String urlStr = intent.getStringExtra("url");
		String titleStr = intent.getStringExtra("title");

		// 最外层的线性布局
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		rootLayout.setLayoutParams(rootLayoutParams);

		// 增加TitleBar
		RelativeLayout titleBarLayout = new RelativeLayout(this);
		// 新建一个线性布局参数, 宽度为填充整个屏幕, 高度为布局中等比例
		LinearLayout.LayoutParams titleBarLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 8);
		titleBarLayout.setLayoutParams(titleBarLayoutParams);

		// 纯色渐变
		int[] colors = { Color.rgb(14, 180, 238), Color.rgb(14, 180, 238), Color.rgb(14, 180, 238) };
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

		// 设置背景为渐变的
		gd.setCornerRadius(0f);
		titleBarLayout.setBackgroundDrawable(gd);
		rootLayout.addView(titleBarLayout);

		mBackBtn = new TextView(this);
		mBackBtn.setText("< 返回   ");
		// Starts hidden because the first page has no history; only refreshWebViewHeader shows it
		// again, after checking canGoBack.
		mBackBtn.setVisibility(View.INVISIBLE);
		mBackBtn.setTextColor(Color.parseColor("#ffffffff"));
		mBackBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mBackBtn.setGravity(Gravity.CENTER_VERTICAL);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backBtnClicked();
			}
		});
		RelativeLayout.LayoutParams backBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Margins are raw pixels, not dp, so the gap changes with screen density; the close
		// label's right margin works the same way.
		backBtnParams.setMargins(10, 0, 0, 0);
		titleBarLayout.addView(mBackBtn, backBtnParams);

		mTitle = new TextView(this);
		mTitle.setText(titleStr);
		mTitle.setTextColor(Color.parseColor("#ffffffff"));
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitle.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBarLayout.addView(mTitle, titleParams);

		mRightBtn = new TextView(this);
		mRightBtn.setText("关闭");
		mRightBtn.setTextColor(Color.parseColor("#ffffffff"));
		mRightBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mRightBtn.setGravity(Gravity.CENTER_VERTICAL);
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rightBtnClicked();
			}
		});
		RelativeLayout.LayoutParams rightBtnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rightBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rightBtnParams.setMargins(0, 0, 10, 0);
		titleBarLayout.addView(mRightBtn, rightBtnParams);

		// 继续增加WebView
		FrameLayout contentLayout = new FrameLayout(this);
		contentLayout.setBackgroundColor(Color.parseColor("#96C8FF"));// skyblue
		// Weight 92 pairs with the title bar's 8; the sky-blue background shows wherever the
		// WebView has not painted.
		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 92);
		contentLayout.setLayoutParams(contentLayoutParams);
		rootLayout.addView(contentLayout);

		mWebView = new WebView(this);
		// FrameLayout converts these RelativeLayout params to its own on addView and keeps only
		// the FILL_PARENT width and height.
		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mWebView.setLayoutParams(webViewLayoutParams);
		contentLayout.addView(mWebView);

		// 启用支持Javascript
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);

		// 页面上js调取app的方法
		mWebView.addJavascriptInterface(new JsInteraction(), "webviewController");

		mWebView.setWebViewClient(new GameWebViewClient());

		/**
		 * WebChromeClient是辅助WebView处理Javascript的对话框,网站图标,网站Title,加载进度等
		 */
		mWebView.setWebChromeClient(new WebChromeClient());

		// 在user-agent末尾追加app标识
		String oldua = mWebView.getSettings().getUserAgentString();
		// A page can look for the " pridarel_android" suffix to tell that it is running inside
		// this activity.
		mWebView.getSettings().setUserAgentString(oldua + " pridarel_android");

		setContentView(rootLayout);

		// Loading starts only after the bridge, clients and user agent are in place, so the first
		// page already sees them.
		mWebView.loadUrl(urlStr);
		AndroidBug5497Workaround.assistActivity(this);
	}

	private void backBtnClicked() {
		// Does nothing when there is no history; the label is normally hidden in that state
		// anyway.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
	}

	private void rightBtnClicked() {
		// Closes the whole screen, whatever the WebView's history.
		finish();
	}

	/**
	 * Keeps every navigation, whatever its scheme, inside this WebView instead of passing it to
	 * another app.
	 */
	private class GameWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The link is loaded here, so the WebView is told not to load it again.
			view.loadUrl(url);
			return true;
		}

	}

	@Override
	protected void onDestroy() {
		// The WebView is detached from its parent and its children are cleared before destroy(),
		// which must not be called while it is still attached; super.onDestroy runs last.
		if (mWebView != null) {
			ViewGroup parent = (ViewGroup) mWebView.getParent();
			if (parent != null) {
				parent.removeView(mWebView);
			}
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Bridge calls arrive on a WebView background thread, not the UI thread, so each one touches
	 * the views only through a Handler on the main looper.
	 */
	public class JsInteraction {

		private Handler handler = new Handler(Looper.getMainLooper());

		/**
		 *
		 * @param title
		 *            h5标题,为空时保留当前标题
		 * @param rightBtnTitle
		 *            右上角显示的字符串，当前未使用
		 * @param rightBtnUrl
		 *            点击右边按钮的跳转地址，当前未使用
		 */
		@JavascriptInterface
		public void refreshWebViewHeader(final String title, final String rightBtnTitle, final String rightBtnUrl) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					// canGoBack is read when the posted task runs, so the label reflects the
					// history at that moment; a null or empty title keeps the current text.
					mBackBtn.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
					if (!TextUtils.isEmpty(title)) {
						mTitle.setText(title);
					}
				}
			});
		}

	}
}
