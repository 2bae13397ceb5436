/*
 * Checks whether a location provider is on, and opens the system screen where the user can switch
 * location on.
 */
package com.pridarel.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * 定位开关相关
 */
public class GpsUtil {

	/**
	 * Whether location is switched on: the GPS or the network provider is enabled.
	 */
	public static boolean isOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return false;
		}
		// Either provider is enough: with GPS off but network location on, the result is still
		// true.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * 打开系统定位设置界面
	 */
	public static void openGPSSetting() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		Cocos2dxActivity.getContext().startActivity(intent);
	}
}
