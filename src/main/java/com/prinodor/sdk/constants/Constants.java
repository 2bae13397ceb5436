package com.prinodor.sdk.constants;

import android.content.Context;

public class Constants {
	/**
	 * The application context, set when the game's activity is created.
	 */
	public static Context GLOABLE_CONTEXT = null;

	/**
	 * The SDK's app id: the manifest's app_id.
	 */
	public static final int APP_ID = 1001;
}
