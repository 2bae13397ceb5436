/*
 * Routes payment requests from Lua to payment implementations loaded by class name, and sends the
 * outcome back to Lua. doPay runs on the UI thread. It creates an IPayInterface, gives it the
 * configuration JSON through initCfg, then passes the order built by OrderBean.create. The
 * implementation reports through onPayResult, which calls the Lua function in the static mListener
 * on the GL thread and then releases that handle.
 */
package com.pridarel.pay;

import com.pridarel.utils.ToastUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class PayApi
{
    /**
     * Lua function handle, where 0 means none is registered.
     */
    private static int mListener = 0;

    private static Class<?> getClass(String clsName){
        Class<?> cls = null;
        try {
            cls = Class.forName(clsName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cls;
    }

    /**
     * Returns null when the class cannot be loaded or instantiated; doPay turns that into a toast.
     */
    private static IPayInterface create(String clsName) {
        Class<?> cls = getClass(clsName);
        if (cls == null)
            return null;
        IPayInterface iPayInterface = null;
        try {
            iPayInterface = (IPayInterface)cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return iPayInterface;
    }

    /**
     * 执行支付操作
     *
     * @param clsName 接口类名称
     * @param jsonArgs 支付时需要的参数(如厂商支付参数，cp订单信息等)
     */
    public static void doPay(final String clsName, final String jsonArgs,final String jsonCfg) {
        Cocos2dxHelper.runOnUiThread(new Runnable() {
            public void run() {
                IPayInterface payApi = create(clsName);
                if (payApi != null) {
                    // initCfg runs before doPayReq. The order is passed even when parsing failed,
                    // in which case its status is -1.
                    payApi.initCfg(jsonCfg);
                    payApi.doPayReq(OrderBean.create(jsonArgs));
                } else {
                    ToastUtil.showToast(Cocos2dxActivity.getContext(),"不支持的支付方式："+clsName);
                }
            }
        });
    }

    /**
     * 接收支付回调函数
     *
     * @param type 支付类型
     * @param status 订单状态
     */
    public static void onPayResult(final String type, final int status) {
        if(mListener != 0) {
            // The handle is copied now because the GL-thread task runs later, by which time
            // mListener may have been replaced.
            final int tListener = mListener;
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                public void run() {
                    // Builds Lua source that returns a table. For example, status 0 and type wx
                    // give: return { status=0,type="wx"}.
                    String lua_ret = "return { status=" + status + ",type=\"" + type + "\"}";
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(tListener, lua_ret);
                    //释放lua注册
                    // The called handle is released; mListener is cleared only if nothing newer replaced it.
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(tListener);
                    if (mListener == tListener) {
                        mListener = 0;
                    }
                }
            });
        }
    }

    /**
     * 添加lua监听
     * @param listener_
     */
    public static void addScriptListener(int listener_){
        // Stores the handle for onPayResult, which uses it once and then releases it.
        mListener = listener_;
    }

    /**
     * 移除lua监听
     */
    public static void removeScriptListener(){
        // Does nothing when no handle is registered, so calling it twice is harmless.
        if(mListener != 0)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mListener);
            mListener = 0;
        }
    }


}
