package com.pridarel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.ShadowNativeHelper;

/** Waits for what the engine and the Lua side receive, running the main looper meanwhile. */
public final class HostSupport {

	public interface Condition {
		boolean met() throws Exception;
	}

	public static void clear() {
		Cocos2dxLuaJavaBridge.received.clear();
		ShadowNativeHelper.received.clear();
	}

	public static void idleUntil(Condition condition, long timeoutMs) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.met()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	private static String next(BlockingQueue<String> queue, long timeoutMs) throws Exception {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			String s = queue.poll(10, TimeUnit.MILLISECONDS);
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The next "handle: text" the Lua side receives, or null after timeoutMs. Like the Lua side,
	 * which runs on the GL thread, it goes on only once the GL thread's task is done.
	 */
	public static String nextLua(long timeoutMs) throws Exception {
		String line = next(Cocos2dxLuaJavaBridge.received, timeoutMs);
		CountDownLatch glDone = new CountDownLatch(1);
		Cocos2dxHelper.runOnGLThread(glDone::countDown);
		glDone.await();
		return line;
	}

	/** A local port that nothing listens on. */
	public static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The next native call the engine receives, or null after timeoutMs. */
	public static String nextEngine(long timeoutMs) throws Exception {
		return next(ShadowNativeHelper.received, timeoutMs);
	}

	/** The first view of that type below view, with that text when text is given. */
	public static <T extends View> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
