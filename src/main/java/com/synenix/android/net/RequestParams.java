/*
 * Parameters for the app's requests, passed straight through to the async HTTP library's
 * RequestParams so all its builders apply unchanged.
 */
package com.synenix.android.net;

import java.util.Map;

/**
 * Request parameters, sent as the query of a GET or the (multipart when a file is put) body of a
 * POST; the put methods are the served client's.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

	public RequestParams() {
		super();
	}

	public RequestParams(Map<String, String> source) {
		super(source);
	}
}
