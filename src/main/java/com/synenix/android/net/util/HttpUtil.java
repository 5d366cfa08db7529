/*
 * Sends every GET and POST of the app through one shared AsyncHttpClient, after first passing the
 * URL through toServer so that an optional system property can redirect it. The client is static,
 * so settings made on it through getClient apply to all later requests. The overridden
 * newAsyncHttpRequest keeps each request's connection state apart while still sharing the client's
 * common setup.
 */
package com.synenix.android.net.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.ResponseHandlerInterface;
import com.synenix.android.net.AsyncHttpResponseHandler;
import com.synenix.android.net.RequestParams;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The one HTTP client of the app. When the system property "withtrip.server" is set (for example
 * http://127.0.0.1:8099), the scheme and host of every request URL are replaced with it and the
 * path and query kept; unset, requests go out as written.
 */
public class HttpUtil {
	private static final String SERVER_PROPERTY = "withtrip.server";

	private static AsyncHttpClient client = new AsyncHttpClient() {
		/**
		 * Each request gets its own context over the shared one: the served httpclient keeps the
		 * request's connection in it, and requests running at the same time must not read each
		 * other's (a released one fails with "Connection has been shut down").
		 */
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
				Context context) {
			// BasicHttpContext with a parent reads missing attributes from the shared context but
			// keeps its own writes, so shared attributes stay visible while per-request ones stay
			// private.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	/**
	 * Returns the shared client itself, so any change made on it affects every request of the app.
	 */
	public static AsyncHttpClient getClient() {
		return client;
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(toServer(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(toServer(url), params, responseHandler);
	}

	/**
	 * "https://api.host.example/Event/sync?ssid=1" with the server http://127.0.0.1:8099 gives
	 * "http://127.0.0.1:8099/Event/sync?ssid=1".
	 */
	private static String toServer(String url) {
		// Read on every call, so setting or clearing the property takes effect from the next
		// request without a restart.
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return url;
		}
		// A trailing slash is dropped because the kept path already begins with one.
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		int hostStart = url.indexOf("://");
		// A URL without a scheme separator is sent unchanged.
		if (hostStart < 0) {
			return url;
		}
		hostStart += 3;
		int pathStart = url.length();
		// The host ends at the first '/', '?' or '#' after the scheme; a bare host with none of
		// them keeps nothing, and the result is just the server.
		for (int i = hostStart; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				pathStart = i;
				break;
			}
		}
		return server + url.substring(pathStart);
	}
}
