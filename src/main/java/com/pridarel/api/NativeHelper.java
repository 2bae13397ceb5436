/*
 * Static bridge between the game's script side and Android. Its methods take plain strings and
 * integer Lua function handles, and results go back through Cocos2dxLuaJavaBridge. Work that
 * touches Android UI is posted to the UI thread, while native notifications and Lua callbacks are
 * posted to the GL thread. The activity stored by init is used by the location, scheme,
 * device-code and web-view calls, so init must run first. GPS requests made before any fix are
 * queued and answered together by the first position notification or by a five-second timeout.
 */
package com.pridarel.api;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.pridarel.utils.AudioHelper;
import com.pridarel.utils.CacheDirUtil;
import com.pridarel.utils.GpsUtil;
import com.pridarel.utils.ImagePackHelper;
import com.pridarel.utils.ImageUtil;
import com.pridarel.utils.NetworkUtil;
import com.pridarel.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class NativeHelper {

	/**
	 * Set from GameBaseActivity.onCreate. The methods that cast it to GameBaseActivity rely on
	 * that type.
	 */
	private static Activity mActivity = null;
	public static void init(Activity activity) {
		mActivity = activity;
	}
	
	public static int getDeviceGpsEnable() {
        boolean bOpen = GpsUtil.isOpen(Cocos2dxActivity.getContext());
        return bOpen ? 1 : 0;
    }
    
    public static void startUpdatingLocation() {
    	Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread and does nothing if init was never called.
				if (mActivity != null) {
		            ((GameBaseActivity)mActivity).enableLocationService();
	            }
			}
		});
    }

    public static void stopUpdatingLocation() {
    	// Waiting listeners are answered now, as the timeout would answer them.
    	handleOnPositionChangeNotify(GameBaseActivity.getLocationValue());
    	Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mActivity != null) {
					((GameBaseActivity)mActivity).disableLocationService();
				}
			}
		});
    }

    public static String getUrlScheme() {
    	// Each call consumes the stored scheme, so only the first caller after a launch or new
    	// intent sees it.
    	return ((GameBaseActivity)mActivity).getScheme();
    }
    
    public static String getDeviceGpsInfo() {
        return GameBaseActivity.getLocationValue();
    }

    public static native String nativeLuaGetGlobal(String tableName);
    
	/**
	 * Lua handles waiting for a position. The list is emptied after each position notification.
	 */
	private static Vector<Integer> sGPSListeners = new Vector<Integer>();
	private static Timer gpsTimeoutTimer = new Timer();
	/**
	 * At most one timeout is pending at a time. Any processed position notification cancels it and
	 * sets this field back to null.
	 */
	private static TimerTask gpsTimeoutTask = null;
    
    /**
     * Has three outcomes. With GPS off, it answers at once with enable=false and zero coordinates.
     * With a stored fix, it also answers at once. Otherwise the handle is queued. Example: two
     * calls one second apart before any fix are both queued and share the timer started by the
     * first call, so both get zeros about five seconds after that call unless a fix arrives
     * sooner.
     */
    public static void getDeviceGpsInfoAsync(int listener) {
    	boolean gpsEnable = GpsUtil.isOpen(GameBaseActivity.getContext());
    	if (gpsEnable) {
    		if(!GameBaseActivity.hasGotPosition()) {
    			sGPSListeners.add(listener);

    			if (gpsTimeoutTask == null) {
    				gpsTimeoutTask = new TimerTask() {
    					public void run() {
    				    	boolean enable = GpsUtil.isOpen(GameBaseActivity.getContext());
    						// The timeout answer reports the current GPS switch but always zero
    						// coordinates.
    						handleOnPositionChangeNotify("return { enable="+enable+",latitude="+0.0+",longitude="+0.0+"}");
    					}
    				};
    				gpsTimeoutTimer.schedule(gpsTimeoutTask, 5000);
    			}
    		} else {
    			String gpsInfoStr = GameBaseActivity.getLocationValue();
    			doCallback2lua(listener, gpsInfoStr);
    		}
    	} else {
    		doCallback2lua(listener, "return { enable=false,latitude="+0.0+",longitude="+0.0+"}");
    	}
    }

    public static void handleOnPositionChangeNotify(final String gpsInfoStr) {
    	// Callable from any thread, including the timer thread. The listener list is drained only
    	// on the GL thread.
    	Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				doOnPositionChangeNotify(gpsInfoStr);
			}
		});
	}

    private static void doOnPositionChangeNotify(String gpsInfoStr) {
		// Cancelling here stops the timeout from later sending a zero-coordinate answer after a
		// real fix has been delivered.
		if (gpsTimeoutTask != null) {
			gpsTimeoutTask.cancel();
			gpsTimeoutTask = null;
		}
		int size = sGPSListeners.size();
		for (int i = 0; i < size; ++i) {
			int listener = sGPSListeners.get(i);
			doCallback2lua(listener, gpsInfoStr);
		}
		// doCallback2lua has already released each handle, so clearing the list keeps a released
		// handle from being called again.
		sGPSListeners.clear();
	}
    
    public static void openGpsSetting() {
    	Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GpsUtil.openGPSSetting();
			}
		});    	
    }

    public static Object getExternalDirectory() {
		return CacheDirUtil.getExternalDirectory();
	}
    
    private static native void nativeOnNetworkChangeNotify(int state);
	public static void handleOnNetworkChangeNotify(final int state) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnNetworkChangeNotify(state);
			}
		});
	}
	
	private static native void nativeOnBatteryChangeNotify(int level);
	/**
	 * Receives the packed value built by the battery receiver, with the status in the upper bits
	 * and the level in the low 16 bits.
	 */
	public static void handleOnBatteryChangeNotify(final int level) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnBatteryChangeNotify(level);
			}
		});
	}
	
	private static native void nativeOnPhoneStateChangeNotify(int state);
	public static void handleOnPhoneStateChangeNotify(final int state) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeOnPhoneStateChangeNotify(state);
			}
		});
	}
	

	public static void onApplicationDidFinishLaunching() {
		Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	public static void onApplicationDidEnterBackground() {
		Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public static void onApplicationWillEnterForeground() {
		Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	public static void callImagePicker(final String imageType, final int callback, final boolean allowedit) {
		Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImagePackHelper.callImagePicker(imageType, callback, allowedit);
			}
		});
	}

	
	//内部安裝
	public static boolean verifyUninstallApkInfo(Context mContext,String filePath) {
		// The file counts as installable only if PackageManager can parse it as a package archive;
		// any exception counts as invalid.
		try{
			PackageManager pm = mContext.getPackageManager();	
			Log.e("verifyUninstallApkInfo", filePath);
			PackageInfo info = pm.getPackageArchiveInfo(filePath,PackageManager.GET_ACTIVITIES);
			return info != null;
		}catch(Exception ex){
			return false;
		}
	}
	
	public static void installApk(String filepath){
		// An unparsable file does nothing. A valid one opens the system installer, and then
		// System.exit(0) ends this process, so nothing after this call runs.
		if (verifyUninstallApkInfo(Cocos2dxActivity.getContext(), filepath)) {
	    	Intent it=new Intent(Intent.ACTION_VIEW);
	    	it.setDataAndType(Uri.fromFile(new File(filepath)), "application/vnd.android.package-archive");
	    	Cocos2dxActivity.getContext().startActivity(it);
	    	System.exit(0);
		}
	}
	
	private static void callback2lua(final int listener, final String msg) {
		// Handles of 0 or below mean no callback is wanted. The post to the GL thread lets callers
		// on the UI thread reach Lua.
		if (listener > 0) {
	    	Cocos2dxHelper.runOnGLThread(new Runnable() {
				public void run() {
					doCallback2lua(listener, msg);
				}
			});
		}
	}

	private static void doCallback2lua(int listener, String msg) {
		if (listener > 0) {
			// Each handle is called once and then released, so a handle must not be passed to two
			// requests.
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(listener, msg);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(listener);
		}
	}
	
	
	//保存图片到相册
	public static void saveImageToPhotosAlbum(final String imagePath, final int listener) {
		Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// insertImage copies the file into the media store and returns its content Uri
					// as a string. It throws FileNotFoundException when the file cannot be read,
					// which gives state=1.
					String uristring = MediaStore.Images.Media.insertImage(Cocos2dxActivity.getContext().getContentResolver(),
							imagePath, "title", "description");
					// A store that refuses the image gives null: Lua gets state=1.
					if (uristring == null) {
						callback2lua(listener, "return { state=1 }");
						return;
					}
					String path = ImageUtil.getFilePathByContentResolver(Cocos2dxActivity.getContext(), Uri.parse(uristring));
					Log.e("saveImageToPhotosAlbum", "lua  saveImageToPhotosAlbum:"+path);
					// Scanning the resolved file path registers it with the media scanner. The
					// completion callback is empty, so state=0 is sent without waiting for the
					// scan.
					MediaScannerConnection.scanFile(Cocos2dxActivity.getContext(), 
							new String[]{path}, 
							null, 
							new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
								}
							}
					);
					callback2lua(listener, "return { state=0 }");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					callback2lua(listener, "return { state=1 }");
				}
			}
		});
	}
	
	//copy to clipboard
	public static void copyToClipboard(final String text) {
		Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) Cocos2dxActivity.getContext()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(null, text);
				clipboard.setPrimaryClip(clip);
			}
		});
	}
	
	//振动
	public static void vibrate(int time) {
		Vibrator vibrator = (Vibrator)Cocos2dxActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(time);
		}
	}
	
	//模式振动
	public static void vibrate(long[] pattern, int repeatCount) {
		Vibrator vibrator = (Vibrator)Cocos2dxActivity.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// repeatCount is passed as the Vibrator repeat index: -1 plays the pattern once, and 0
			// or more loops from that index.
			vibrator.vibrate(pattern, repeatCount);
		}
	}

	//获取设备名
	public static String getDeviceName() 
	{
		return Build.MODEL;
	}
	
	//获取设备号
	public static String getDeviceCode() 
	{
		// Joins the telephony device ID, the build serial unless it reads "unknown", and
		// ANDROID_ID unless it equals one excluded value, with no separators; for example, ID "A"
		// and serial "B" give "AB". Only when all three are empty does it fall back to the Wi-Fi
		// MAC address, and the result can still be empty.
		String strRet="";
		TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tm.getDeviceId();
		if (!TextUtils.isEmpty(id)) {
			strRet+=id;
		}
		id = android.os.Build.SERIAL;
		if (!TextUtils.isEmpty(id) && !"unknown".equals(id)) {
			strRet+=id;
		}
		id = android.provider.Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id) && !"9774d56d682e549c".equals(id)) {
			strRet+=id;
		}
		if (TextUtils.isEmpty(strRet)) {
			WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			id = info.getMacAddress();
			if (!TextUtils.isEmpty(id)) {
				strRet = id;
			}
		}
		return strRet;
	}
	
	//开始录制声音
	public static void startRecord(final String filename) {
		Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AudioHelper.startRecord(filename);
			}
		});
	}
	
	public static int getBatteryLevel() {
		// Returns the plain level, the same value the battery receiver stores, which is 0 before
		// the first broadcast.
		return GameBaseActivity.getBatteryValue();
	}

	//停止录制声音
	public static void stopRecord() {
		AudioHelper.stopRecord();
	}
	
	public static void hideLoading(){
		
	}
	
	//show toast
	public static void showToast(final String msg) {
		Cocos2dxHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToast(Cocos2dxActivity.getContext(), msg);
			}
		});
	}
	
	//打开设置界面
	public static void openSettingActivity() {
		// Opens the system security settings page.
		Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		Cocos2dxActivity.getContext().startActivity(intent);
	}	
	
	public static boolean isNetworkConnected() {
		  return NetworkUtil.isNetworkAvailable(Cocos2dxActivity.getContext());
	}
	
    public static void openPortraitWebView(String url, String title){
    	// Does nothing before init. Otherwise it starts the portrait web view with the url and
    	// title extras.
    	if (mActivity != null) {
	    	Intent intent = new Intent(mActivity, PortraitGameWebView.class);
	    	intent.putExtra("url", url);
	    	intent.putExtra("title", title);
	    	mActivity.startActivity(intent);
    	}
    }
}
