/*
 * Thin abstract subclass of the library's response handler, so screens depend on this package's
 * type; it adds no behavior of its own.
 */
package com.synenix.android.net;

/**
 * The app's response callback: the served client's handler, whose onSuccess/onFailure the screens
 * override. Made on a thread with a looper, it calls them back on that looper.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {

	public AsyncHttpResponseHandler() {
		super();
	}
}
