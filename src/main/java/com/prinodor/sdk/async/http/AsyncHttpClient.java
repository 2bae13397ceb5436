package com.prinodor.sdk.async.http;

/**
 * The SDK's one shared HTTP client: android-async-http's client.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	private static AsyncHttpClient sClient = null;

	public static synchronized AsyncHttpClient getClient() {
		if (sClient == null) {
			sClient = new AsyncHttpClient();
		}
		return sClient;
	}
}
