/*
 * Tests the H5 payment path. Http.parseData posts an order form and hands the answer to a Handler,
 * H5Api.unAgent shows its failures as toasts, web dialogs open WeChat and Alipay app links, and
 * ZhiFuBaoActivity follows a payment page until it leaves an allowed URL pattern. The final URL
 * from the payment page comes back through the callback given to unAgent and is collected in
 * results. HTTP calls go to a local HttpServer on a free port, or to a closed port from
 * HostSupport for the failure cases.
 */
package com.pridarel.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.pridarel.HostSupport;
import com.pridarel.api.GameBaseActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class H5PayTest {

	private Activity activity;
	/**
	 * Filled by the callback H5Api keeps from setUp; ZhiFuBaoActivity delivers the URL it ends on
	 * into it.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GameBaseActivity.class, new Intent()).setup().get();
		// An empty order only hands H5Api the context and the callback.
		H5Api.unAgent("", activity, results::add);
	}

	@Test
	public void parseDataPostsTheFormAndHandsOnTheAnswer() throws Exception {
		StringBuilder posted = new StringBuilder();
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/order", exchange -> {
			posted.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] body = "{\"status\":0}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		List<Message> got = new ArrayList<Message>();
		// The message is copied with Message.obtain because the looper recycles the original after
		// dispatch.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> got.add(Message.obtain(msg)));
		try {
			// The form built by Spliced.InitHttp gets "&userid=7" appended from the last argument,
			// as the posted body below shows.
			Http.parseData("http://127.0.0.1:" + server.getAddress().getPort() + "/order", handler, Spliced.InitHttp("t", 0, "g1", 0, 1, "dev", 0, 35), 7);
			HostSupport.idleUntil(() -> got.size() == 1, 5000);
		} finally {
			server.stop(0);
		}
		// A 200 reply reaches the handler as HTTPSUCCESS, with the body text as obj.
		assertEquals(H5Api.HTTPSUCCESS, got.get(0).what);
		assertEquals("{\"status\":0}", got.get(0).obj);
		assertEquals("type=t&roomid=0&goods=g1&autobuy=0&ingame=1&udid=dev&debug=0&apilevel=35&userid=7", posted.toString());

		// A closed port makes the request fail, which is reported as HTTPFAIL.
		Http.parseData("http://127.0.0.1:" + HostSupport.closedPort() + "/order", handler, "", 7);
		HostSupport.idleUntil(() -> got.size() == 2, 5000);
		assertEquals(H5Api.HTTPFAIL, got.get(1).what);
	}

	@Test
	public void unAgentErrorsShowToasts() throws Exception {
		// Both unparseable order JSON and an order whose domain refuses connections end in a toast
		// rather than a callback.
		H5Api.unAgent("{bad", activity, results::add);
		HostSupport.idleUntil(() -> "调起支付失败:json解析异常".equals(ShadowToast.getTextOfLatestToast()), 2000);

		H5Api.unAgent("{\"domain\":\"127.0.0.1:" + HostSupport.closedPort() + "\",\"type\":\"x\",\"goods\":\"g\",\"devicecode\":\"d\",\"userid\":3}", activity, results::add);
		HostSupport.idleUntil(() -> "调起支付失败:下单失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals("http://pay.example.test", H5Api.getReferer("https://pay.example.test/return/1?x=2"));
	}

	@Test
	public void weixinPageIsLoadedWithRefererAndItsLinkOpened() {
		// The dialog loads the page with the given referer as an extra request header.
		Http.dialogweixin("https://wx.example.test/pay?id=1", "http://pay.example.test", activity);
		WebView web = HostSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
		assertEquals("https://wx.example.test/pay?id=1", shadowOf(web).getLastLoadedUrl());
		assertEquals("http://pay.example.test", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

		// The client claims weixin: links and starts them as an activity once the main looper
		// runs.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=9"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("weixin://wap/pay?prepayid=9"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void alipayAppLinkIsOpenedWhenInstalled() {
		// Alipay counts as installed only when something resolves a VIEW intent for the alipays:
		// start URI.
		assertFalse(Http.checkAliPayInstalled(activity));
		ResolveInfo alipay = new ResolveInfo();
		alipay.activityInfo = new ActivityInfo();
		alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
		alipay.activityInfo.name = "Launcher";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
		assertTrue(Http.checkAliPayInstalled(activity));

		Http.dialog("https://ali.example.test/pay", "a=1", activity);
		WebView web = HostSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
		// Ordinary https pages stay in the dialog's web view; only alipays: links are handed to an
		// activity.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ali.example.test/next"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startApp?x=1"));
		assertEquals(Uri.parse("alipays://platformapi/startApp?x=1"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void zhiFuBaoPageKeepsGoonLinksAndEndsOnOthers() {
		// url is loaded, jscode is run when a page finishes, and regexp_goon decides which next
		// URLs keep the page open.
		Intent intent = new Intent(activity, ZhiFuBaoActivity.class).putExtra("url", "https://ali.example.test/pay")
				.putExtra("data", "").putExtra("regexp_goon", "^https://ali\\.example\\.test/").putExtra("jscode", "submit();");
		ZhiFuBaoActivity page = Robolectric.buildActivity(ZhiFuBaoActivity.class, intent).setup().get();
		WebView web = HostSupport.find(page.getWindow().getDecorView(), WebView.class, null);
		assertEquals("https://ali.example.test/pay", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://ali.example.test/pay");
		// onPageFinished is called by hand because no page really loads, and the script must be
		// evaluated at that point.
		assertEquals("submit();", shadowOf(web).getLastEvaluatedJavascript());

		// A URL matching regexp_goon loads in place, and the page stays open.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://ali.example.test/step2"));
		assertFalse(page.isFinishing());
		// Any other URL is consumed: it is passed to the unAgent callback and the page finishes.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://game.example.test/paid?ok=1"));
		assertEquals("[https://game.example.test/paid?ok=1]", results.toString());
		assertTrue(page.isFinishing());
	}
}
