/*
 * Tests WeChat login, pay and share inside the app. LoginApi, PayApi and WXShareHelper send a
 * request, WXEntryHandler receives the answer, and the result reaches a registered Lua handle as a
 * "handle: text" line. Pausing and resuming the game activity frame each round trip, and coming
 * back without an answer yields its own result codes. Requests sent to WeChat are seen by counting
 * "sendReq" lines logged under the WXAPI tag. OrderBean parsing, ConfigMgr values and ToastUtil
 * layouts are covered as well.
 */
package com.pridarel.thirdparty.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pridarel.HostSupport;
import com.pridarel.api.GameBaseActivity;
import com.pridarel.login.LoginApi;
import com.pridarel.pay.OrderBean;
import com.pridarel.pay.PayApi;
import com.pridarel.thirdparty.ThirdPartyHelper;
import com.pridarel.utils.ConfigMgr;
import com.pridarel.utils.ToastUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

	/**
	 * LoginApi and PayApi take the implementation class by name; an unknown name only shows a
	 * toast.
	 */
	private static final String WXLOGIN = "com.pridarel.thirdparty.weixin.WXLogin";
	private static final String WXPAY = "com.pridarel.thirdparty.weixin.WXPay";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept as a controller so that tests can pause and resume the game around WeChat's answer.
	 */
	private ActivityController<GameBaseActivity> game;

	@Before
	public void setUp() {
		HostSupport.clear();
		game = Robolectric.buildActivity(GameBaseActivity.class, new Intent()).setup();
	}

	private void installWeChat() {
		// A bare PackageInfo for WeChat's package is enough for the install checks.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	/** WeChat's answer: the game goes to the background, the entry activity gets it, the game comes back. */
	private void answer(int command, int errCode, String authCode) {
		game.pause();
		// The extras carry a command type (the tests use 1 for login, 5 for pay and 2 for share),
		// an error code and an auth code. The entry activity must finish itself after handing them
		// on.
		Intent intent = new Intent().putExtra("_wxapi_command_type", command).putExtra("_wxapi_err_code", errCode)
				.putExtra("_wxapi_auth_code", authCode);
		WXEntryHandler entry = Robolectric.buildActivity(WXEntryHandler.class, intent).setup().get();
		assertTrue(entry.isFinishing());
		game.resume();
	}

	/** WeChat opened, then the player came back without an answer. */
	private void comeBack() {
		game.pause();
		game.resume();
	}

	private static void awaitToast(String text) throws Exception {
		HostSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 2000);
	}

	@Test
	public void loginAuthCodeReachesLua() throws Exception {
		// The manifest's wxapi.WXEntryActivity under the app package is an alias that targets
		// WXEntryHandler, which is the class that receives WeChat's answers.
		ActivityInfo alias = app.getPackageManager().getActivityInfo(new ComponentName(app, app.getPackageName() + ".wxapi.WXEntryActivity"), 0);
		assertEquals(WXEntryHandler.class.getName(), alias.targetActivity);

		installWeChat();
		LoginApi.addScriptListener(41);
		LoginApi.doLogin(WXLOGIN, "{\"appid\":\"wx1234\",\"state\":\"st\"}");
		answer(1, 0, "AUTH-CODE-1");
		// The auth code with error code 0 reaches handle 41 as a Lua table with type "1".
		assertEquals("41: return { errcode=0,type=\"1\",authcode=\"AUTH-CODE-1\"}", HostSupport.nextLua(3000));
	}

	@Test
	public void loginErrorPaths() throws Exception {
		LoginApi.addScriptListener(42);
		// The unknown class leaves handle 42 registered, so the next login answers to it.
		LoginApi.doLogin("com.pridarel.thirdparty.weixin.NoSuchLogin", "{}");
		awaitToast("不支持的登录方式：com.pridarel.thirdparty.weixin.NoSuchLogin");

		// A login without an appid answers -1 at once.
		LoginApi.doLogin(WXLOGIN, "{}");
		assertEquals("42: return { errcode=-1,type=\"1\",authcode=\"\"}", HostSupport.nextLua(3000));

		LoginApi.addScriptListener(43);
		// Without WeChat installed, the login answers -6 and shows a toast.
		LoginApi.doLogin(WXLOGIN, "{\"appid\":\"wx1234\"}");
		assertEquals("43: return { errcode=-6,type=\"1\",authcode=\"\"}", HostSupport.nextLua(3000));
		awaitToast("请安装微信！");

		installWeChat();
		LoginApi.addScriptListener(44);
		LoginApi.doLogin(WXLOGIN, "{\"appid\":\"wx1234\"}");
		// With WeChat installed but no answer before the resume, login answers -2 with authcode
		// "fake signal".
		comeBack();
		assertEquals("44: return { errcode=-2,type=\"1\",authcode=\"fake signal\"}", HostSupport.nextLua(3000));
	}

	@Test
	public void releasedLuaHandleShowsUnknownResult() throws Exception {
		LoginApi.addScriptListener(45);
		// Once the Lua function is released, the result cannot be delivered, and a toast is shown
		// instead.
		Cocos2dxLuaJavaBridge.releaseLuaFunction(45);
		LoginApi.onLoginResult("return {}");
		awaitToast("未知授权结果！");
	}

	/**
	 * A successful order whose ext object holds the WeChat pay fields; the tests derive broken
	 * orders by cutting off ext or removing sign.
	 */
	private static final String ORDER = "{\"status\":0,\"orderid\":\"o1\",\"type\":\"wechat\",\"money\":600,\"virtual\":60,\"autobuy\":0,"
			+ "\"ext\":{\"appid\":\"wxpay1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"package\":\"Sign=WXPay\",\"timestamp\":\"1\",\"sign\":\"s\"}}";

	@Test
	public void payResultReachesLua() throws Exception {
		installWeChat();
		PayApi.addScriptListener(51);
		PayApi.doPay(WXPAY, ORDER, "{}");
		answer(5, 0, null);
		assertEquals("51: return { status=0,type=\"wechat\"}", HostSupport.nextLua(3000));
	}

	@Test
	public void payErrorPaths() throws Exception {
		PayApi.addScriptListener(50);
		// With WeChat not installed, the pay answers -6 without any round trip.
		PayApi.doPay(WXPAY, ORDER, "{}");
		assertEquals("50: return { status=-6,type=\"wechat\"}", HostSupport.nextLua(3000));

		installWeChat();
		PayApi.addScriptListener(52);
		PayApi.doPay(WXPAY, ORDER, "{}");
		// WeChat's error -1 is passed on as status -1, and coming back with no answer gives -2.
		answer(5, -1, null);
		assertEquals("52: return { status=-1,type=\"wechat\"}", HostSupport.nextLua(3000));

		PayApi.addScriptListener(53);
		PayApi.doPay(WXPAY, ORDER, "{}");
		comeBack();
		assertEquals("53: return { status=-2,type=\"wechat\"}", HostSupport.nextLua(3000));

		PayApi.addScriptListener(54);
		// Cutting at ,"ext" and closing the brace gives an order with no ext, which ends in a
		// toast and -1.
		PayApi.doPay(WXPAY, ORDER.substring(0, ORDER.indexOf(",\"ext\"")) + "}", "{}");
		awaitToast("下单失败!！");
		assertEquals("54: return { status=-1,type=\"wechat\"}", HostSupport.nextLua(3000));

		PayApi.addScriptListener(55);
		// Without sign, the pay request cannot be built; the toast carries the JSON exception's
		// message.
		PayApi.doPay(WXPAY, ORDER.replace(",\"sign\":\"s\"", ""), "{}");
		awaitToast("下单失败！No value for sign");
		assertEquals("55: return { status=-1,type=\"wechat\"}", HostSupport.nextLua(3000));
		// A failed order leaves nothing pending, so a later resume sends no result.
		comeBack();
		assertNull(HostSupport.nextLua(300));
	}

	@Test
	public void orderBeanRules() {
		OrderBean ok = OrderBean.create(ORDER);
		assertEquals("o1", ok.getOrderid());
		// ext is returned by getExtraData as a JSONObject.
		assertEquals(600, ok.getMoney());
		assertEquals("wxpay1", ((JSONObject) ok.getExtraData()).optString("appid"));

		// A non-zero status keeps msg but yields no order id.
		OrderBean refused = OrderBean.create("{\"status\":3,\"msg\":\"closed\",\"orderid\":\"o2\"}");
		assertEquals(3, refused.getStatus());
		assertEquals("closed", refused.getMsg());
		assertNull(refused.getOrderid());

		// With money absent, type is still read, but virtual stays 0 although the JSON gives 1.
		OrderBean missing = OrderBean.create("{\"status\":0,\"orderid\":\"o3\",\"type\":\"wechat\",\"virtual\":1,\"autobuy\":0}");
		assertEquals("wechat", missing.getType());
		assertEquals(0, missing.getVirtual());

		// An ext that is not an object gives no extra data.
		OrderBean badExt = OrderBean.create("{\"status\":0,\"orderid\":\"o4\",\"type\":\"t\",\"money\":1,\"virtual\":1,\"autobuy\":0,\"ext\":\"x\"}");
		assertNull(badExt.getExtraData());

		// Unparseable input still yields a bean, with status -1 and the raw text kept.
		OrderBean malformed = OrderBean.create("{status:");
		assertEquals(-1, malformed.getStatus());
		assertEquals("{status:", malformed.getOriginJsonStr());
	}

	/**
	 * Each request sent to WeChat logs one message starting "sendReq" under WXAPI.
	 */
	private static int sendCount() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WXAPI")) {
			n += item.msg.startsWith("sendReq") ? 1 : 0;
		}
		return n;
	}

	private static String lastSend() {
		// Returns the full text of the latest WXAPI log line, which the share test searches for
		// the request's scene, title, media and thumb.
		return ShadowLog.getLogsForTag("WXAPI").get(ShadowLog.getLogsForTag("WXAPI").size() - 1).msg;
	}

	/** Shares, waits for the request to reach WeChat, then answers; shareUrl and shareImage name their own listener. */
	private void share(int listener, String json) throws Exception {
		int before = sendCount();
		// Types whose JSON has a callback field answer the handle named there, so the shared
		// listener is set to 0 for them.
		WXShareHelper.addScriptListener(json.contains("callback") ? 0 : listener);
		WXShareHelper.doShareToWX(json);
		// The share may first load its images, so the test waits until exactly one more request
		// has been sent before answering.
		HostSupport.idleUntil(() -> sendCount() == before + 1, 3000);
		answer(2, 0, null);
		// Share answers reach Lua as JSON text, not as a Lua table.
		assertEquals(listener + ": {\"errcode\":0}", HostSupport.nextLua(3000));
	}

	@Test
	public void everyShareTypeSendsAndTheAnswerReachesLua() throws Exception {
		// One 64 by 64 PNG is served both from a temp file and from a local HTTP server, so that
		// both local and remote images are covered.
		Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		File local = File.createTempFile("share", ".png");
		FileOutputStream out = new FileOutputStream(local);
		out.write(png.toByteArray());
		out.close();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/icon.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png.toByteArray());
			}
		});
		server.start();
		String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
		installWeChat();
		try {
			share(61, "{\"appid\":\"wx1\",\"sharetype\":\"web\",\"title\":\"T\",\"imgurl\":\"" + remote + "\",\"weburl\":\"https://a.test\",\"wxscene\":1}");
			// A web share with imgurl carries a thumbnail, and the scene comes from wxscene.
			assertTrue(lastSend(), lastSend().contains("scene=1 title=T media=WXWebpageObject thumb="));
			share(62, "{\"appid\":\"wx1\",\"sharetype\":\"appweb\",\"title\":\"A\",\"desc\":\"d\",\"weburl\":\"https://a.test\",\"wxscene\":0}");
			assertTrue(lastSend(), lastSend().contains("title=A media=WXWebpageObject"));
			share(63, "{\"appid\":\"wx1\",\"sharetype\":\"image\",\"imgpath\":\"" + local + "\",\"wxscene\":0}");
			assertTrue(lastSend(), lastSend().contains("media=WXImageObject"));
			share(64, "{\"appid\":\"wx1\",\"sharetype\":\"shareUrl\",\"wxscene\":0,\"title\":\"U\",\"desctiption\":\"d\",\"img\":\"" + local
					+ "\",\"url\":\"https://a.test\",\"callback\":64}");
			assertTrue(lastSend(), lastSend().contains("title=U media=WXWebpageObject"));
			share(65, "{\"appid\":\"wx1\",\"sharetype\":\"shareImage\",\"wxscene\":1,\"img\":\"" + remote + "\",\"callback\":65}");
			// shareImage has no title, which is logged as null.
			assertTrue(lastSend(), lastSend().contains("scene=1 title=null media=WXImageObject"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void shareErrorPathsAndOpenWeChat() throws Exception {
		WXShareHelper.addScriptListener(66);
		// Empty JSON answers -1 at once.
		WXShareHelper.doShareToWX("");
		assertEquals("66: {\"errcode\":-1}", HostSupport.nextLua(3000));

		// WXShareHelper keeps its WeChat API while the app id stays: a new id gives this app's.
		WXShareHelper.addScriptListener(67);
		WXShareHelper.doShareToWX("{\"appid\":\"wx2\",\"sharetype\":\"text\"}");
		// Without WeChat installed, a share answers -6, and doOpenWX starts nothing.
		assertEquals("67: {\"errcode\":-6}", HostSupport.nextLua(3000));
		WXShareHelper.doOpenWX("wx2");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		installWeChat();
		// WeChat's launcher activity must be registered with a MAIN/LAUNCHER filter for doOpenWX
		// to find something to start.
		ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.Launcher");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
		WXShareHelper.doOpenWX("wx2");
		assertEquals(launcher, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

		int before = sendCount();
		// Lua calls from the GL thread: the missing image's toast is posted to the main thread.
		Cocos2dxHelper.runOnGLThread(() -> WXShareHelper.doShareToWX("{\"appid\":\"wx2\",\"sharetype\":\"image\",\"imgpath\":\"/no/such.png\",\"wxscene\":0}"));
		// A missing local image path ends in a toast that includes the path.
		awaitToast("图片不存在 path = /no/such.png");
		File notImage = File.createTempFile("icon", ".txt");
		Files.write(notImage.toPath(), "not an image".getBytes());
		// A file that is not an image, given as a file: URL, fails to decode, and the toast names
		// the URL.
		Cocos2dxHelper.runOnGLThread(() -> WXShareHelper.doShareToWX("{\"appid\":\"wx2\",\"sharetype\":\"web\",\"title\":\"T\",\"imgurl\":\""
				+ notImage.toURI() + "\",\"weburl\":\"https://a.test\",\"wxscene\":0}"));
		awaitToast("error io !not an image: " + notImage.toURI());
		WXShareHelper.addScriptListener(68);
		WXShareHelper.doShareToWX("{\"appid\":\"wx2\",\"sharetype\":\"text\"}");
		// This text share sends no request; after coming back, handle 68 answers -7.
		assertEquals(before, sendCount());
		comeBack();
		assertEquals("68: {\"errcode\":-7}", HostSupport.nextLua(3000));
	}

	@Test
	public void lifecycleConfigAndToasts() throws Exception {
		assertFalse(ThirdPartyHelper.isSupportYSDK());

		// The config map and the user agent are checked against fixed values; the user agent
		// repeats the version and channel.
		HashMap<String, String> cfg = ConfigMgr.getConfigMap(app);
		assertEquals("2.9.1", cfg.get("app_version"));
		assertEquals("1001", cfg.get("app_id"));
		assertEquals("1", cfg.get("app_channel"));
		assertEquals("PridarelApp:yes PridarelVersion:2.9.1 UIVersion:4 PridarelChannel:1", ConfigMgr.getUserAgent(app));
		// getWXAppId gives "" until the Cocos2dx prefs hold FxId; with true as the second argument
		// it stays "" even then.
		assertEquals("", ConfigMgr.getWXAppId(app.getPackageName(), false));
		app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString("FxId", "wxFx").commit();
		assertEquals("wxFx", ConfigMgr.getWXAppId(app.getPackageName(), false));
		assertEquals("", ConfigMgr.getWXAppId(app.getPackageName(), true));

		// showToastS shows a short toast, showToastCenter centers it, and showImageToast builds a
		// LinearLayout whose first child is the icon, along with the text.
		ToastUtil.showToastS(app, "short");
		awaitToast("short");
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		ToastUtil.showToastCenter(app, "center", Toast.LENGTH_SHORT);
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
		ToastUtil.showImageToast(app, app.getApplicationInfo().icon, "with icon", Toast.LENGTH_SHORT);
		LinearLayout view = (LinearLayout) ShadowToast.getLatestToast().getView();
		assertTrue(view.getChildAt(0) instanceof ImageView);
		assertEquals("with icon", ShadowToast.getTextOfLatestToast());
	}
}
