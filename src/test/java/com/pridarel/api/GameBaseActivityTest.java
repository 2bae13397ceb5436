/*
 * Drives GameBaseActivity under Robolectric and checks what reaches the engine and NativeHelper:
 * the launcher wiring, URL schemes from the starting and later intents, and battery, network and
 * call-state events. Each test starts the activity through start, fires a platform event, then
 * reads the next recorded engine call from HostSupport, waiting up to the given milliseconds, so
 * each expectation depends on the order the events were sent. setUp clears HostSupport first so
 * that no call left by an earlier test is read.
 */
package com.pridarel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;


import com.pridarel.HostSupport;
import com.prinodor.sdk.constants.Constants;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GameBaseActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostSupport.clear();
	}

	/**
	 * setup() takes the activity through create, start and resume, so every test begins with a
	 * resumed activity; the pause assertions below rely on that.
	 */
	private ActivityController<GameBaseActivity> start(Intent intent) {
		return Robolectric.buildActivity(GameBaseActivity.class, intent).setup();
	}

	@Test
	public void launcherActivityStartsAsTheEngineActivity() throws Exception {
		// The manifest must resolve the launcher intent to GameBaseActivity. Once it runs, the
		// activity becomes the engine's context, while the app-wide constant holds the application
		// rather than the activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		assertEquals(GameBaseActivity.class.getName(), info.activityInfo.name);

		GameBaseActivity activity = start(launcher).get();
		assertSame(activity, Cocos2dxActivity.getContext());
		assertSame(app, Constants.GLOABLE_CONTEXT);
	}

	@Test
	public void urlSchemeIsReadOnceFromStartAndFromNewIntent() {
		ActivityController<GameBaseActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme://x?y=1")));
		// getUrlScheme hands out the stored URI only once: a second read returns "" until a new
		// VIEW intent arrives, and an intent without data resets it to "".
		assertEquals("myscheme://x?y=1", NativeHelper.getUrlScheme());
		assertEquals("", NativeHelper.getUrlScheme());

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme://again")));
		assertEquals("myscheme://again", NativeHelper.getUrlScheme());
		controller.newIntent(new Intent());
		assertEquals("", NativeHelper.getUrlScheme());
	}

	/**
	 * Only the "status" and "level" extras are put, and those are the two values the asserted
	 * engine message is made of.
	 */
	private void sendBattery(int status, int level) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", status).putExtra("level", level));
	}

	@Test
	public void batteryChangeReachesEngineAsStateAndLevel() throws Exception {
		start(new Intent());
		sendBattery(BatteryManager.BATTERY_STATUS_CHARGING, 57);
		// The engine gets one int, with the charge state from bit 16 up and the level below it.
		// Charging maps to 2, so 57% while charging sends (2 << 16) | 57 = 131129, while
		// getBatteryLevel keeps the plain 57.
		assertEquals("nativeOnBatteryChangeNotify(" + ((2 << 16) | 57) + ")", HostSupport.nextEngine(2000));
		assertEquals(57, NativeHelper.getBatteryLevel());

		// An unknown status maps to state 0, so only the level 10 is sent; not charging maps to 1
		// and full maps to 3.
		sendBattery(BatteryManager.BATTERY_STATUS_UNKNOWN, 10);
		assertEquals("nativeOnBatteryChangeNotify(10)", HostSupport.nextEngine(2000));
		sendBattery(BatteryManager.BATTERY_STATUS_NOT_CHARGING, 20);
		assertEquals("nativeOnBatteryChangeNotify(" + ((1 << 16) | 20) + ")", HostSupport.nextEngine(2000));
		sendBattery(BatteryManager.BATTERY_STATUS_FULL, 100);
		assertEquals("nativeOnBatteryChangeNotify(" + ((3 << 16) | 100) + ")", HostSupport.nextEngine(2000));
	}

	/**
	 * With connected=false there is no active network at all, which the activity reports as 0; the
	 * broadcast makes the activity read ConnectivityManager again.
	 */
	private void setNetwork(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void networkChangeReachesEngineOnlyWhileNotPaused() throws Exception {
		ActivityController<GameBaseActivity> controller = start(new Intent());
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		// Wi-Fi is reported as 1 and mobile as 2, and isNetworkConnected follows the last
		// broadcast.
		assertEquals("nativeOnNetworkChangeNotify(1)", HostSupport.nextEngine(2000));
		assertEquals(true, NativeHelper.isNetworkConnected());
		setNetwork(ConnectivityManager.TYPE_MOBILE, true);
		assertEquals("nativeOnNetworkChangeNotify(2)", HostSupport.nextEngine(2000));
		setNetwork(0, false);
		assertEquals("nativeOnNetworkChangeNotify(0)", HostSupport.nextEngine(2000));
		assertEquals(false, NativeHelper.isNetworkConnected());

		// Pausing first sends user state 2; after that, a network broadcast produces no engine
		// call within 300 ms.
		controller.pause();
		assertEquals("nativeOnPhoneStateChangeNotify(2)", HostSupport.nextEngine(2000));
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		assertNull(HostSupport.nextEngine(300));
	}

	@Test
	public void callStateAndPauseReachEngineAsUserState() throws Exception {
		ActivityController<GameBaseActivity> controller = start(new Intent());
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// User state is 1 on resume, 2 when paused with no call, and 3 while a call is off-hook; a
		// call-state change while paused is reported at once.
		controller.pause();
		assertEquals("nativeOnPhoneStateChangeNotify(2)", HostSupport.nextEngine(2000));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals("nativeOnPhoneStateChangeNotify(3)", HostSupport.nextEngine(2000));
		controller.resume();
		assertEquals("nativeOnPhoneStateChangeNotify(1)", HostSupport.nextEngine(2000));

		// An off-hook call set before pausing wins over the plain pause, so pause reports 3, and
		// going idle while still paused falls back to 2.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		controller.pause();
		assertEquals("nativeOnPhoneStateChangeNotify(3)", HostSupport.nextEngine(2000));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("nativeOnPhoneStateChangeNotify(2)", HostSupport.nextEngine(2000));
	}
}
