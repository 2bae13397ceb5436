/*
 * Connects Lua script code to login implementations that are chosen at runtime by class name.
 * doLogin creates an ILoginInterface on the UI thread and passes it the JSON arguments. The
 * implementation later reports back through onLoginResult, which calls the Lua function held in
 * the shared static mListener on the GL thread. addScriptListener must register that handle before
 * the result arrives, and each handle is released after one call.
 */
package com.pridarel.login;

import android.util.Log;

import com.pridarel.utils.ToastUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class LoginApi
{
    /**
     * Lua function handle from the bridge, where 0 means none is registered. A nonzero handle is
     * held here until removeScriptListener releases it.
     */
    private static int mListener = 0;

    private static Class<?> getClass(String clsName) {
        Class<?> cls = null;
        try {
            cls = Class.forName(clsName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cls;
    }

    /**
     * The class needs an accessible no-argument constructor. If the class cannot be loaded or
     * instantiated, the result is null.
     */
    private static ILoginInterface create(String clsName) {
        Class<?> cls = getClass(clsName);
        if (cls == null)
            return null;
        ILoginInterface ili = null;
        try {
            ili = (ILoginInterface) cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return ili;
    }

    /**
     * 执行登录操作
     *
     * @param clsName  接口类名称
     * @param jsonArgs 登录时所需参数
     */
    public static void doLogin(final String clsName,final String jsonArgs) {
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            public void run() {
                ILoginInterface loginApi = create(clsName);
                if (loginApi != null) {
                    loginApi.doLoginReq(jsonArgs);
                } else {
                    ToastUtil.showToast(Cocos2dxActivity.getContext(), "不支持的登录方式：" + clsName);
                }
            }
        });
    }

    /**
     * 接收登录回调函数
     *
     * @param luaRet 回传lua的内容
     */
    public static void onLoginResult(final String luaRet) {
        // If no listener is registered, the result is dropped and nothing reaches Lua.
        if (mListener != 0) {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    //调用lua回调函数
                    final int state = Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mListener, luaRet);
                    Log.e("onLoginResult", mListener + " " + state);
                    //释放lua注册
                    removeScriptListener();
                    // A negative state from the bridge is treated as a failed Lua call.
                    if (state < 0) {
                        Log.e("", "call lua ret " + state);
                        ToastUtil.showToast(Cocos2dxActivity.getContext(), "未知授权结果！");
                    }
                }
            });
        }
    }

    /**
     * 添加lua监听
     *
     * @param listener_
     */
    public static void addScriptListener(int listener_) {
        // An earlier handle still waiting for a result is released first.
        removeScriptListener();
        mListener = listener_;
    }

    /**
     * 移除lua监听
     */
    public static void removeScriptListener() {
        if (mListener != 0)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mListener);
            mListener = 0;
        }
    }
}
