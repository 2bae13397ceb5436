/*
 * Forwards activity lifecycle events to optional SDK classes that may or may not be packaged with
 * the app. Each call looks up the class by name when it runs. If the class is present, a public
 * static method with the same name and matching parameters is invoked through reflection.
 * NoSuchMethodException, IllegalAccessException and exceptions thrown inside the invoked method
 * are caught and ignored. Only onResume reaches both the weixin handler class and the YSDK class,
 * while the other lifecycle hooks reach only the YSDK class.
 */
package com.pridarel.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThirdPartyHelper {
    /**
     * Resolved with Class.forName on every call. If the named class is renamed, moved or left out
     * of the build, the matching hooks silently do nothing.
     */
    private static String WX_HANDLER_CLASS_NAME = "com.pridarel.thirdparty.weixin.WXEntryHandler";
    private static String YSDK_API_CLASS_NAME = "com.pridarel.thirdparty.ysdk.YSDKAPI";

    /**
     * Returns true exactly when the YSDK class can be loaded; it does not check that any
     * particular method exists.
     */
    public static boolean isSupportYSDK(){
        return getClass(YSDK_API_CLASS_NAME) != null;
    }

    /**
     * Returns null with nothing logged when loading fails, and callers treat null as the SDK being
     * absent.
     */
    private static Class<?> getClass(String clsName){
        Class<?> cls = null;
        try {
            cls = Class.forName(clsName);
        } catch (Exception e) {
        }
        return cls;
    }

    public static void onLaunchCreate(Context ctx){
        Class<?> cls = getClass(YSDK_API_CLASS_NAME);
        if (cls != null) {
            try {
                // The target must be public, static and take exactly one Context, because invoke
                // is given null as its receiver.
                Method method = cls.getMethod("onLaunchCreate",Context.class);
                method.invoke(null,ctx);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    /**
     * Follows the same lookup as onLaunchCreate, aimed at the static onMainCreate(Context).
     */
    public static void onMainCreate(Context ctx)
    {
        Class<?> cls = getClass(YSDK_API_CLASS_NAME);
        if (cls != null) {
            try {
                Method method = cls.getMethod("onMainCreate",Context.class);
                method.invoke(null,ctx);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    public static void onResume(Context ctx) {
        // The weixin handler is tried first, then YSDK. Each class is looked up separately, so a
        // missing one does not stop the other.
        String[] handlers = {
            WX_HANDLER_CLASS_NAME,
            YSDK_API_CLASS_NAME,
        };

        for (String clsName : handlers) {
            Class<?> cls = getClass(clsName);
            if (cls != null) {
                try {
                    Method method = cls.getMethod("onResume",Context.class);
                    method.invoke(null,ctx);
                } catch (NoSuchMethodException e) {

                } catch (InvocationTargetException e) {

                } catch (IllegalAccessException e) {

                }
            }
        }
    }

    /**
     * onPause, onStop, onDestroy and onRestart below all repeat this pattern with their own method
     * names, and each targets only the YSDK class.
     */
    public static void onPause(Context ctx) {
        Class<?> cls = getClass(YSDK_API_CLASS_NAME);
        if (cls != null) {
            try {
                Method method = cls.getMethod("onPause",Context.class);
                method.invoke(null,ctx);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    public static void onStop(Context ctx) {
        Class<?> cls = getClass(YSDK_API_CLASS_NAME);
        if (cls != null) {
            try {
                Method method = cls.getMethod("onStop",Context.class);
                method.invoke(null,ctx);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    public static void onDestroy(Context ctx)
    {
        Class<?> cls = getClass(YSDK_API_CLASS_NAME);
        if (cls != null) {
            try {
                Method method = cls.getMethod("onDestroy",Context.class);
                method.invoke(null,ctx);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    public static void onRestart(Context ctx) {
        Class<?> cls = getClass(YSDK_API_CLASS_NAME);
        if (cls != null) {
            try {
                Method method = cls.getMethod("onRestart",Context.class);
                method.invoke(null,ctx);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    public static void onNewIntent(Intent intent) {
        Class<?> cls = getClass(YSDK_API_CLASS_NAME);
        if (cls != null) {
            try {
                // The target method here must take a single Intent instead of a Context.
                Method method = cls.getMethod("onNewIntent", Intent.class);
                method.invoke(null,intent);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Class<?> cls = getClass(YSDK_API_CLASS_NAME);
        if (cls != null) {
            try {
                // The lookup uses int.class because a method declared with int parameters does not
                // match Integer.class. invoke unboxes the two codes when it calls the method.
                Method method = cls.getMethod("onActivityResult", int.class, int.class, Intent.class);
                method.invoke(null,requestCode,resultCode,data);
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
    }

    public static void installNewApk(String apkPath) {

        Log.e("message", "进来了");
    }
}
