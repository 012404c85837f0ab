/*
 * Passes HttpHandler its own simple class name and the context; all behaviour comes from
 * HttpHandler.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;

/**
 * The HttpHandler the OTA queries run on; its requests share one pool.
 */
public class HttpRequestImpl extends HttpHandler {

	public HttpRequestImpl(Context context) {
		super(HttpRequestImpl.class.getSimpleName(), context);
	}
}
