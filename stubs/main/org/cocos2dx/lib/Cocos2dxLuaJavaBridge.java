/*
 * Stand-in for the engine's Lua bridge, that is, for the game's Lua scripts (not rebuilt here).
 * A call prints the handle and the text and keeps them in received; a handle stays valid until
 * it is released.
 */
package org.cocos2dx.lib;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class Cocos2dxLuaJavaBridge {

	/** What the Lua side received, as "handle: text", oldest first. */
	public static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private static final Set<Integer> sReleased = ConcurrentHashMap.newKeySet();

	/** Returns 0, or -1 for a handle that was already released. */
	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		String line = luaFunctionId + ": " + value;
		System.out.println("Lua <- " + line);
		received.add(line);
		return sReleased.contains(luaFunctionId) ? -1 : 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		sReleased.add(luaFunctionId);
		return 0;
	}
}
