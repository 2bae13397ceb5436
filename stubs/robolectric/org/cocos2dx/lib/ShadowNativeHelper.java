/*
 * Stand-in for the engine's C++ side of NativeHelper's native methods under Robolectric (the
 * engine is not rebuilt here): each call prints its name and what it received and keeps it in
 * received. Registered in robolectric.properties.
 */
package org.cocos2dx.lib;

import com.pridarel.api.NativeHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeHelper.class)
public class ShadowNativeHelper {

	/** What the engine received, as "nativeName(value)", oldest first. */
	public static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

	private static void receive(String call) {
		System.out.println("engine <- " + call);
		received.add(call);
	}

	/** No Lua state runs here, so there is no global to read. */
	@Implementation
	protected static String nativeLuaGetGlobal(String tableName) {
		receive("nativeLuaGetGlobal(" + tableName + ")");
		return null;
	}

	@Implementation
	protected static void nativeOnNetworkChangeNotify(int state) {
		receive("nativeOnNetworkChangeNotify(" + state + ")");
	}

	@Implementation
	protected static void nativeOnBatteryChangeNotify(int level) {
		receive("nativeOnBatteryChangeNotify(" + level + ")");
	}

	@Implementation
	protected static void nativeOnPhoneStateChangeNotify(int state) {
		receive("nativeOnPhoneStateChangeNotify(" + state + ")");
	}
}
