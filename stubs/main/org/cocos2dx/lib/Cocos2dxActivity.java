/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is a host program that is not rebuilt
 * here): a plain Activity that tells the engine helpers which activity runs and when it is visible.
 * It draws nothing and starts no GL view.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

public class Cocos2dxActivity extends Activity {

	private static Cocos2dxActivity sContext = null;

	/** The running activity. */
	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		Cocos2dxHelper.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Cocos2dxHelper.setActivityVisible(true);
	}

	@Override
	protected void onPause() {
		Cocos2dxHelper.setActivityVisible(false);
		super.onPause();
	}

	public void setKeepScreenOn(final boolean value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (value) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
}
