/*
 * Tests SdkHttp against a real HttpServer on a free loopback port, which a new test instance
 * starts in setUp and stops in tearDown. Each test calls an SdkHttp method and waits for a
 * callback file or listener event. It then checks what the server handlers put in requests and
 * what the listeners put in events. Both lists are CopyOnWriteArrayList because server and SdkHttp
 * threads add to them while the test thread reads.
 */
package com.prinodor.sdk.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pridarel.HostSupport;
import com.pridarel.api.GameBaseActivity;
import com.prinodor.sdk.down.DownloadListener;
import com.prinodor.sdk.listener.HttpListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkHttpTest {

	private HttpServer server;
	private String base;
	private String closed;
	/**
	 * Request bodies for /post, or the Range header value for /file.bin, with "null" when no Range
	 * was sent.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Filled in setUp with (byte) (i * 31), e.g. index 9 gives 279, stored as 23, so a misplaced
	 * range shows up in the byte comparison.
	 */
	private final byte[] file = new byte[100000];

	/**
	 * With a length of 0, as in the 404 handler, HttpServer uses chunked encoding, and closing the
	 * stream ends the empty body.
	 */
	private static void send(HttpExchange exchange, int code, byte[] body, int from, int length) throws java.io.IOException {
		exchange.sendResponseHeaders(code, length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, from, length);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Drives the activity through create, start and resume, so each test begins with it
		// running.
		Robolectric.buildActivity(GameBaseActivity.class, new Intent()).setup();
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) (i * 31);
		}
		// Port 0 lets the system pick a free port, which base later reads from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/post", exchange -> {
			requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			send(exchange, 200, "ok".getBytes(), 0, 2);
		});
		server.createContext("/file.bin", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			requests.add(String.valueOf(range));
			Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
			// For "bytes=75000-99999" this answers 206 with the 25000 bytes 75000 through 99999
			// and Content-Range "bytes 75000-99999/100000". Without a matching header it sends all
			// 100000 bytes with 200.
			if (m != null && m.matches()) {
				int from = Integer.parseInt(m.group(1)), to = Integer.parseInt(m.group(2));
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
				send(exchange, 206, file, from, to - from + 1);
			} else {
				send(exchange, 200, file, 0, file.length);
			}
		});
		server.createContext("/missing.bin", exchange -> send(exchange, 404, new byte[0], 0, 0));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A base URL that the tests expect to fail to connect, giving status 0 and callback "1".
		closed = "http://127.0.0.1:" + HostSupport.closedPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private final HttpListener listener = new HttpListener() {
		public void onSuccess(String content, int statusCode) {
			events.add("success " + statusCode + " " + content);
		}

		public void onFailure(String content, int statusCode) {
			// Only the status is kept, so failure events compare as "failure <code>".
			events.add("failure " + statusCode);
		}
	};

	private static String await(File callback) throws Exception {
		// createTempFile leaves the file existing but empty, so only a non-empty length shows
		// SdkHttp has written it.
		HostSupport.idleUntil(() -> callback.exists() && callback.length() > 0, 5000);
		return new String(Files.readAllBytes(callback.toPath()), "UTF-8");
	}

	@Test
	public void requestInfoPostsDeviceInfoAndReports() throws Exception {
		File callback = File.createTempFile("callback", ".txt");
		SdkHttp.requestInfo(base + "/post", callback.getPath(), 1, listener);
		assertEquals("0", await(callback));
		assertEquals("success 200 ok", events.get(0));
		JSONObject info = new JSONObject(requests.get(0));
		assertEquals(1, info.getInt("osType"));
		assertEquals(1001, info.getInt("appId"));
		assertEquals("2.9.1", info.getString("appVersion"));
		assertTrue(info.getString("uuid").length() > 0);

		File failed = File.createTempFile("callback", ".txt");
		SdkHttp.requestInfo(closed + "/post", failed.getPath(), 1, listener);
		// No HTTP response arrives from the closed port, so the listener gets status 0.
		assertEquals("1", await(failed));
		assertEquals("failure 0", events.get(1));
	}

	@Test
	public void requestInfoSendsNothingForBadInput() throws Exception {
		SdkHttp.requestInfo(null, base + "/post", "cb", 1, listener);
		SdkHttp.requestInfo(null, "cb", 1, listener);
		SdkHttp.requestInfo("not a url", "cb", 1, listener);
		SdkHttp.requestInfo(base + "/post", null, 1, listener);
		// Gives any background work time to reach the server or listener before asserting that
		// none did.
		Thread.sleep(300);
		assertEquals(0, requests.size());
		assertEquals(0, events.size());
	}

	@Test
	public void httpPostWritesTheCallbackFile() throws Exception {
		File callback = File.createTempFile("callback", ".txt");
		SdkHttp.httpPost(base + "/post", "{\"k\":1}", callback.getPath());
		assertEquals("0", await(callback));
		assertEquals("{\"k\":1}", requests.get(0));
		File failed = File.createTempFile("callback", ".txt");
		SdkHttp.httpPost(closed + "/post", "{}", failed.getPath());
		assertEquals("1", await(failed));
	}

	@Test
	public void encryptionRoundTripsAndBadInputGivesEmpty() {
		String cipher = SdkHttp.httpEncrypt("账号 user-42");
		// The cipher must be non-empty and must not contain the plain ASCII part.
		assertTrue(cipher.length() > 0 && !cipher.contains("user"));
		assertEquals("账号 user-42", SdkHttp.httpDecrypt(cipher));
		// Malformed and well-formed Base64 that fail to decrypt must both give "" rather than
		// throw.
		assertEquals("", SdkHttp.httpDecrypt("not*base64"));
		assertEquals("", SdkHttp.httpDecrypt("AAAAAAAAAAAAAAAAAAAAAA=="));
	}

	private final DownloadListener downloads = new DownloadListener() {
		public void onDownloadStart() {
			events.add("start");
		}

		public void onDownloadProgress(int downloadSize) {
			events.add("progress " + downloadSize);
		}

		public void onDownloadFinish(String saveFilePath, int totalSize) {
			events.add("finish " + saveFilePath + " " + totalSize);
		}

		public void onDownloadFail(int code, String msg) {
			events.add("fail " + code);
		}
	};

	@Test
	public void downloadFetchesRangesInParallel() throws Exception {
		File dir = Files.createTempDirectory("dl").toFile();
		File callback = new File(dir, "cb.txt");
		SdkHttp.downloadFile(base + "/file.bin", dir + "/file.bin", callback.getPath(), 1, downloads);
		assertEquals("0", await(callback));
		assertArrayEquals(file, Files.readAllBytes(new File(dir, "file.bin").toPath()));
		assertEquals("start", events.get(0));
		// Progress may be reported many times, but the last report before finish must be the full
		// length.
		assertEquals("progress " + file.length, events.get(events.size() - 2));
		assertEquals("finish " + dir + "/file.bin " + file.length, events.get(events.size() - 1));
		// The failure message is requests.toString(), so a mismatch lists every Range value seen.
		assertEquals(5, requests.size());
		assertTrue(requests.toString(), requests.contains("bytes=75000-99999"));
	}

	private String failure(String url, String path) throws Exception {
		events.clear();
		// Passes a null callback path, so only the listener's fail event signals the outcome.
		SdkHttp.downloadFile(url, path, null, 0, downloads);
		HostSupport.idleUntil(() -> events.size() > 0, 5000);
		return events.get(0);
	}

	@Test
	public void downloadFailuresCarryTheirCodes() throws Exception {
		String dir = Files.createTempDirectory("dl").toString();
		// Expected codes: null save path 105, relative path 106, non-http URL 104, HTTP 404 101,
		// refused connection 103, and a missing parent directory also 101.
		assertEquals("fail 105", failure(base + "/file.bin", null));
		assertEquals("fail 106", failure(base + "/file.bin", "file.bin"));
		assertEquals("fail 104", failure("nothttp:/file.bin", dir + "/a.bin"));
		assertEquals("fail 101", failure(base + "/missing.bin", dir + "/b.bin"));
		assertEquals("fail 103", failure(closed + "/file.bin", dir + "/c.bin"));
		assertEquals("fail 101", failure(base + "/file.bin", dir + "/no/such/dir/d.bin"));
	}
}
