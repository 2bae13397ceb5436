/*
 * Stand-in for the Cocos2d-x engine's helper (the engine is a host program that is not rebuilt
 * here): the UI thread is the activity's, one separate thread stands for the GL thread, and the
 * engine's stored values live in SharedPreferences.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {

	private static final String PREFS_NAME = "Cocos2dxPrefsFile";
	private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor();
	private static Activity sActivity = null;
	private static volatile boolean sActivityVisible = false;

	static void init(Activity activity) {
		sActivity = activity;
	}

	static void setActivityVisible(boolean visible) {
		sActivityVisible = visible;
	}

	public static boolean isActivityVisible() {
		return sActivityVisible;
	}

	public static void runOnUiThread(Runnable r) {
		sActivity.runOnUiThread(r);
	}

	public static void runOnGLThread(Runnable r) {
		sGLThread.execute(r);
	}

	public static String getStringForKey(String key, String defaultValue) {
		return sActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}
}
