/*
 * Callback for an HTTP request's outcome, with the body text and status code.
 */
package com.prinodor.sdk.listener;

public interface HttpListener {
	void onSuccess(String content, int statusCode);

	void onFailure(String content, int statusCode);
}
