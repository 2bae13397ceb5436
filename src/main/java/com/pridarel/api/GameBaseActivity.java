/*
 * Hosts the Cocos2d-x game activity and turns Android system events into numeric notifications for
 * the native side through NativeHelper's static handlers. onCreate does the setup. Crash reporting
 * and the AMap location client are set up only when their manifest meta-data keys hold a real
 * value. It also registers a connectivity receiver and a call-state listener, and captures the
 * launch Uri. The lifecycle callbacks keep the pause flag and a shared user state (1, 2 or 3) in
 * step, and the battery receiver is registered only while the activity is resumed. Location fixes
 * land in static fields, which NativeHelper reads back as a Lua chunk string.
 */
package com.pridarel.api;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tencent.bugly.crashreport.CrashReport;
import com.pridarel.thirdparty.ThirdPartyHelper;
import com.pridarel.utils.GpsUtil;
import com.pridarel.utils.ImagePackHelper;
import com.prinodor.sdk.constants.Constants;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameBaseActivity extends Cocos2dxActivity {
	
	protected static final String TAG = "GameBaseActivity";
	/**
	 * Holds the last battery level seen by the receiver. It stays 0 until the first battery
	 * broadcast after onResume, and it is static so NativeHelper can read it without an instance.
	 */
	private static int mBatteryValue = 0;
	
	public void log(String msg) {
		Log.e(TAG, msg);
	}
	
	//设置Uri
	private String mSchemeStr = "";
	/**
	 * Hands out the launch or new-intent Uri once. The stored string is cleared on read, so a
	 * second call returns an empty string until another Uri arrives.
	 */
	public String getScheme() {
		String tmp = mSchemeStr;
		mSchemeStr = "";
		return tmp;
	}
	
	public static int getBatteryValue() {
		return mBatteryValue;
	}
	
	/**
	 * Static receiver that is registered in onResume and removed in onPause, so battery updates
	 * reach the native side only while the activity is in the foreground.
	 */
	static BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            int level = intent.getIntExtra("level", 0);

            // A status code that matches no case keeps the default of 1, the same value as
            // discharging.
            int tmpState = 1;
            switch (status) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN: { tmpState=0; }  break;
                case BatteryManager.BATTERY_STATUS_CHARGING: { tmpState=2; } break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING: 
                case BatteryManager.BATTERY_STATUS_DISCHARGING: { tmpState=1; } break;
                case BatteryManager.BATTERY_STATUS_FULL: { tmpState=3; } break;
            }
            // Puts the status in the upper bits and the level in the low 16 bits. Charging at 80
            // gives (2<<16)|80 = 131152, and full at 100 gives 196708. Only the bare level is kept
            // for getBatteryValue.
            tmpState = ((tmpState)<<16|level);
            mBatteryValue = level;
            NativeHelper.handleOnBatteryChangeNotify(tmpState);
        }
    };
    
    /**
     * Reads a string from the application's manifest meta-data and returns null when the package
     * lookup fails.
     */
    private String getMetaData(Context context, String key) {
    	String ret = null;
    	try {
    		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    		// With no meta-data at all, every key is missing.
    		if (appInfo.metaData != null) ret = appInfo.metaData.getString(key);
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return ret;
    }
    
    private void initBugly(Context context) {
    	String buglyAppID = getMetaData(context, "BUGLY_APPID");
    	// The literal "need config" counts as unset, as does an empty or missing value, so crash
    	// reporting stays off until a real app ID is present.
    	if (!TextUtils.isEmpty(buglyAppID) && !buglyAppID.equals("need config")) {
    		CrashReport.initCrashReport(getApplicationContext());
    		CrashReport.setIsDevelopmentDevice(this, false);
    	}
    }
    
    /**
     * Creates and configures the location client only when an API key is set, but does not start
     * it; updates begin when enableLocationService calls startLocation. With no key,
     * mLocationClient stays null, and the enable, disable and destroy paths check for that.
     */
    private void initGaoDeLocation(Context context) {
    	String gaodeKey = getMetaData(context, "com.amap.api.v2.apikey");
    	if (!TextUtils.isEmpty(gaodeKey) && !gaodeKey.equals("need config")) {
    		//初始化定位
    		mLocationClient = new AMapLocationClient(context);
        	// Asks for a fix every 5000 ms without address lookup. Each fix goes to
        	// mLocationListener and then to updateLocation.
        	mLocationOption.setInterval(5000); // 定位间隔
        	mLocationOption.setNeedAddress(false);
        	//设置定位参数
        	mLocationClient.setLocationOption(mLocationOption);
        	//设置定位回调监听
        	mLocationClient.setLocationListener(mLocationListener);
    	}
    	else {
        	log("Can't provide gps info because the metadata com.amap.api.v2.apikey is not configured!");
        }
    }    
	
    private BroadcastReceiver myNetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Connectivity changes that arrive while paused are dropped, not queued. The codes
            // sent are 1 for Wi-Fi, 2 for any other available network, and 0 when no network is
            // active or available.
            if (!m_isPause) {
            	if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.isAvailable()) {
                        if (netInfo.getType()==ConnectivityManager.TYPE_WIFI) {
                            //连接的WiFi
                            NativeHelper.handleOnNetworkChangeNotify(1);
                        } else {
                            //连接的移动网络
                        	NativeHelper.handleOnNetworkChangeNotify(2);
                        }
                    } else {
                        // 没有网络
                    	NativeHelper.handleOnNetworkChangeNotify(0);
                    }
                }
            }
        }
    };
    
    /**
     * Set true in onPause and false in onResume. The network receiver and phoneStateChanged read
     * it to decide what to send.
     */
    public boolean m_isPause = false;
	protected TelephonyManager manager;
	protected PhoneStateListener mPhoneStateListener;
    protected boolean mPhoneInUse = false;
    /**
     * User state sent to the native side: 1 while resumed, 2 when paused with no call, and 3 when
     * paused during a call. A notification goes out only when the value changes.
     */
    protected int mUserState = 1/*在线*/;

    public AMapLocationClient mLocationClient = null;
    AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
    
    AMapLocationListener mLocationListener = new AMapLocationListener() {

    	@Override
    	public void onLocationChanged(AMapLocation location) {
    		// Errors are only logged. The fix still goes to updateLocation, which drops it if
    		// either coordinate is zero.
    		if (location.getErrorCode() != 0) {
        		log(String.format("location error code : %d, error info : %s", location.getErrorCode(), location.getErrorInfo()));
        	}
        	updateLocation(location);
    	}
    	
    };
    
    @Override
    @TargetApi(19)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.GLOABLE_CONTEXT = getApplicationContext();
        ThirdPartyHelper.onLaunchCreate(this);
        ThirdPartyHelper.onMainCreate(this);
        
        initBugly(this);
        
        // keep screen on while game is running
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        NativeHelper.init(this);
        setKeepScreenOn(true);
        
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(myNetStateReceiver, mFilter);
        
        manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Seeds mPhoneInUse from the current call state, so a pause that comes before any listener
        // callback still picks 3 or 2 correctly.
        mPhoneInUse=manager.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK;
        mPhoneStateListener = new MyPhoneStateListener(this);
        manager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);

        // 高德定位
        initGaoDeLocation(this);
        
        // Captures the Uri the activity was launched with; onNewIntent replaces it for later
        // launches.
        setSchemeUri(getIntent().getData());
    }
    
    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	// setIntent makes later getIntent calls see this intent instead of the original launch
    	// intent.
    	setIntent(intent);
    	setSchemeUri(intent.getData());
    	ThirdPartyHelper.onNewIntent(intent);
    }

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//图片相关work
    	ImagePackHelper.handleActivityResult(this, requestCode, resultCode, data);
    	ThirdPartyHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    private void setSchemeUri(Uri uri) {
        // A null Uri resets the stored scheme to empty, so an intent without data clears any
        // earlier value that was never read.
        if (uri != null) { 
        	Log.e("--------dispatchUri",uri.toString()); 
    		mSchemeStr = uri.toString();
        } else { 
        	mSchemeStr = "";
        	Log.e(TAG,"Uri is null"); 
        }
    }
    
    //tmpState = (0:未知 1:放电 2:充电 3:充满电)<<16 | level
	@Override
	protected void onResume() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering here delivers the current
		// battery state right away.
		registerReceiver(mBatteryInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		m_isPause = false;
		// Returning to the foreground always means state 1. The notification is skipped when the
		// state was already 1.
		if (mUserState != 1) {
			mUserState = 1;
			NativeHelper.handleOnPhoneStateChangeNotify(mUserState);
		}
		super.onResume();
		ThirdPartyHelper.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		m_isPause=true;
		// Unregistering is wrapped because it throws when the receiver is not currently
		// registered.
		try {
			unregisterReceiver(mBatteryInfoReceiver);
		}
		catch (Exception e) {
			Log.e(TAG, "onPause", e);
		}
		
		int tmp = mUserState;
		// A call in progress at pause time gives 3; otherwise the state is 2.
		mUserState = mPhoneInUse?3/*不受打扰*/:2/*离开*/;
		if(tmp != mUserState)
			NativeHelper.handleOnPhoneStateChangeNotify(mUserState);
		log("----onPause----");
		ThirdPartyHelper.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ThirdPartyHelper.onStop(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		ThirdPartyHelper.onRestart(this);
	}
	
	@Override
	protected void onDestroy() {
		// The client exists only when the API key was configured, hence the null check.
		if(null !=mLocationClient) {
        	mLocationClient.onDestroy();
        }
        unregisterReceiver(myNetStateReceiver);
        // LISTEN_NONE detaches the call-state listener so it no longer calls back into this
        // activity.
        manager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        ThirdPartyHelper.onDestroy(this);
		super.onDestroy();
		log("----onDestroy----");
	}
	
	/**
	 * Set by the first stored fix and never reset. NativeHelper uses it to answer GPS requests at
	 * once instead of queuing them.
	 */
	private static boolean _hasGotPosition = false;
	public static boolean hasGotPosition() {
		return _hasGotPosition;
	}
	
	/**
	 * 停止位置更新，暂停高德定位服务，若要开启则调用 enableLocationService()
	 */
	public void disableLocationService() {
		log("disableLocationService");
		// Does nothing when the client was never created for lack of a key.
		if (mLocationClient != null)
			mLocationClient.stopLocation();
	}
	
	/**
	 * 允许位置更新，开启高德定位服务，若要暂停则调用 disableLocationService()
	 */
	public void enableLocationService() {
		log("enableLocationService");
		if (mLocationClient != null)
			mLocationClient.startLocation();
	}
	
	private static double latitude = 0;
    private static double longitude = 0;

	/**
	 * Builds a Lua chunk string from the GPS switch and the last stored coordinates, for example
	 * "return { enable=true,latitude=31.2,longitude=121.5}". The coordinates stay 0.0 until a fix
	 * is stored.
	 */
	public static String getLocationValue() {
        boolean enable = GpsUtil.isOpen(getContext());
        return "return { enable="+enable+",latitude="+latitude+",longitude="+longitude+"}";
    }
	
	private void updateLocation(AMapLocation mapLocation) {
        log("Location changed : Lng: " + mapLocation.getLongitude()
                + " Lat: " + mapLocation.getLatitude());
        
        // A fix is stored only when both latitude and longitude are non-zero. If either is exactly
        // 0.0, the fix is logged and dropped and no notification goes out.
        if ((Double.compare(mapLocation.getLatitude(), 0.0) != 0)
				&& (Double.compare(mapLocation.getLongitude(), 0.0) != 0)) {
			latitude = mapLocation.getLatitude();// 定位定位的纬度
	        longitude = mapLocation.getLongitude();// 定位的经度
	        _hasGotPosition = true;
			NativeHelper.handleOnPositionChangeNotify(getLocationValue());
		}
    }
	
	//phone call
	public void phoneStateChanged(boolean isInUse) {
		// Remembers the call state for the next onPause. While resumed, the state stays 1. While
		// paused, the state goes from 2 to 3 when a call goes off-hook and back to 2 when it ends,
		// and each change is sent.
		mPhoneInUse = isInUse;
		int tmp = mUserState;
		mUserState = (m_isPause?(isInUse?3/*不受打扰*/:2/*离开*/):1/*在线*/);
		if(tmp != mUserState)
			NativeHelper.handleOnPhoneStateChangeNotify(mUserState);
	}

}
