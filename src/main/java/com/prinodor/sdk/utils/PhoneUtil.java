/*
 * Gathers device, SIM, network and location values for the SDK's reports. Each getter reads one
 * system service or Build field on its own. The getters that ask system services catch failures
 * from a missing service or permission and turn them into null, an empty string or a 0 code. Only
 * getUuid keeps state, in the app's private preferences.
 */
package com.prinodor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * Device values for the SDK's reports. Where the device gives none, or a permission is missing,
 * the value is null or empty; nothing here throws.
 */
public class PhoneUtil {

	private static final String TAG = "PhoneUtil";

	/** 0 none or unknown, 1 wifi, 2 2G, 3 3G, 4 4G, 5 5G. */
	public static final int NETWORK_NONE = 0, NETWORK_WIFI = 1, NETWORK_2G = 2, NETWORK_3G = 3, NETWORK_4G = 4, NETWORK_5G = 5;
	/** 0 unknown, 1 China Mobile, 2 China Unicom, 3 China Telecom. */
	public static final int OPERATOR_UNKNOWN = 0, OPERATOR_MOBILE = 1, OPERATOR_UNICOM = 2, OPERATOR_TELECOM = 3;

	/** A random id made on the first call and kept in the app's preferences. */
	public static synchronized String getUuid(Context context) {
		// The id is kept under the key uuid in the prinodor_sdk preferences; synchronized keeps
		// two first calls in one process from making two different ids.
		SharedPreferences sp = context.getSharedPreferences("prinodor_sdk", Context.MODE_PRIVATE);
		String uuid = sp.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// apply() writes to disk in the background, but the in-memory preferences hold the new
			// value at once, so the next call finds it.
			sp.edit().putString("uuid", uuid).apply();
		}
		return uuid;
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getImsi(Context context) {
		try {
			// A missing phone-state permission or telephony service throws here, and the catch
			// turns that into null.
			return telephony(context).getSubscriberId();
		} catch (Exception e) {
			Mylog.w(TAG, "imsi: " + e);
			return null;
		}
	}

	public static String getImei(Context context) {
		try {
			return telephony(context).getDeviceId();
		} catch (Exception e) {
			Mylog.w(TAG, "imei: " + e);
			return null;
		}
	}

	public static String getMac(Context context) {
		try {
			// The Wi-Fi service is taken from the application context; if it is absent, the
			// resulting exception is caught and null is returned.
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Mylog.w(TAG, "mac: " + e);
			return null;
		}
	}

	public static String getAndroidId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getTelephonyModel() {
		return Build.MODEL;
	}

	public static String getSystemVersionName() {
		return Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** The first IPv4 address of this device that is not a loopback one, or "". */
	public static String getIp(Context context) {
		try {
			// Walks the interfaces and their addresses in the order the system lists them and
			// returns the first non-loopback IPv4 one; IPv6 addresses are skipped, and no
			// interfaces or an error gives an empty string.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Mylog.w(TAG, "ip: " + e);
		}
		return "";
	}

	public static int getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// A network that is active but not yet connected also reports NETWORK_NONE.
			if (info == null || !info.isConnected()) {
				return NETWORK_NONE;
			}
			// Wi-Fi is decided by type; every other connected type is graded by its mobile subtype
			// below.
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return NETWORK_WIFI;
			}
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return NETWORK_2G;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return NETWORK_3G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return NETWORK_4G;
			case TelephonyManager.NETWORK_TYPE_NR:
				return NETWORK_5G;
			// Subtypes not listed, unknown ones included, report NETWORK_NONE, the same as no
			// connection.
			default:
				return NETWORK_NONE;
			}
		} catch (Exception e) {
			Mylog.w(TAG, "network type: " + e);
			return NETWORK_NONE;
		}
	}

	/** The SIM's operator, by its MCC and MNC. */
	public static int getOperator(Context context) {
		String op;
		try {
			op = telephony(context).getSimOperator();
		} catch (Exception e) {
			return OPERATOR_UNKNOWN;
		}
		// The operator string is the MCC followed by the MNC: 46001 is MCC 460 with MNC 01 and
		// maps to OPERATOR_UNICOM.
		if (op == null) {
			return OPERATOR_UNKNOWN;
		}
		// Only exact codes match, so an empty string or any other operator gives OPERATOR_UNKNOWN.
		switch (op) {
		case "46000":
		case "46002":
		case "46004":
		case "46007":
		case "46008":
			return OPERATOR_MOBILE;
		case "46001":
		case "46006":
		case "46009":
			return OPERATOR_UNICOM;
		case "46003":
		case "46005":
		case "46011":
			return OPERATOR_TELECOM;
		default:
			return OPERATOR_UNKNOWN;
		}
	}

	/** The newest location any provider knows, or null. */
	private static Location getLastLocation(Context context) {
		Location best = null;
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are asked, and the fix with the latest time wins: a network
			// fix from a minute ago beats a GPS fix from an hour ago.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (Exception e) {
			// A missing location permission throws here, and the best fix found before that is
			// still returned.
			Mylog.w(TAG, "location: " + e);
		}
		return best;
	}

	public static String getLongitude(Context context) {
		Location l = getLastLocation(context);
		// Each of these getters asks the providers again, so longitude and latitude can come from
		// different fixes if a new one arrives between the two calls.
		return l == null ? "" : String.valueOf(l.getLongitude());
	}

	public static String getLatitude(Context context) {
		Location l = getLastLocation(context);
		return l == null ? "" : String.valueOf(l.getLatitude());
	}
}
