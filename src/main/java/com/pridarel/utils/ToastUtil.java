/*
 * Shows Android toasts while keeping one in the static toast field, and each show cancels the
 * previous one first. The showToast overloads can be called from any thread because they post the
 * work to a main-looper handler. showToastCenter and showImageToast build and show the toast
 * directly on the calling thread.
 */
package com.pridarel.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 显示提示工具类
 */
public class ToastUtil {

    private static Toast toast = null;
    
    /**
     * Public so callers of the three-argument showToast can pass the long duration.
     */
    public static int LENGTH_LONG = Toast.LENGTH_LONG;
    private static int LENGTH_SHORT = Toast.LENGTH_SHORT;
    
    private static Handler handler = new Handler(Looper.getMainLooper());//主线程的Handle
    private static Object synObj = new Object();
    
    /**
     * 显示短Toast
     */
    public static void showToastS(Context act, CharSequence msg) {
    	showToast(act, msg, LENGTH_SHORT);
    }
    
    /**
     * 显示长Toast
     */
    public static void showToast(Context act, CharSequence msg) {
    	showToast(act, msg, LENGTH_LONG);
    }
    
    /**
     * 取消当前Toast
     */
    public static void cancelCurrentToast() {
    	if (toast != null) {
    		toast.cancel();
    		toast = null;
    	}
    }
    
    public static void showToast(final Context act, final CharSequence msg, final int len) {
    	
    	// The extra thread only posts to the handler; the toast itself is created and shown on the
    	// main looper.
    	new Thread(new Runnable() {
    		public void run() {
    			handler.post(new Runnable() {
    				public void run() {
    					// The lock keeps the cancel and the replacement of the shared field
    					// together.
    					synchronized (synObj) {
    						cancelCurrentToast();
    						toast = Toast.makeText(act, msg, len);
		            		toast.show();
 
						}
          
    				}
    			});
    		}
    	}).start();
    }

	/**
	 * Same as a plain toast, but centred on screen.
	 */
	public static void showToastCenter(Context context, CharSequence text, int duration) {
		cancelCurrentToast();
		toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showImageToast(Context context, int ImageResourceId, CharSequence text, int duration) {
		cancelCurrentToast();
		toast = Toast.makeText(context, text, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// The default toast view is placed after the image in a LinearLayout, which lays children
		// out horizontally by default.
		View toastView = toast.getView();
		ImageView img = new ImageView(context);
		img.setImageResource(ImageResourceId);
		LinearLayout ll = new LinearLayout(context);
		ll.addView(img);
		ll.addView(toastView);
		toast.setView(ll);

		toast.show();
	}
}
