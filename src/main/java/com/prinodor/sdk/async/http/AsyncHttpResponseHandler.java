package com.prinodor.sdk.async.http;

/**
 * android-async-http's response handler: results arrive on the looper of the thread that made it.
 */
public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
