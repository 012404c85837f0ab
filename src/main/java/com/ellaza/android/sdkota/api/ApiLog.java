/*
 * Stateless; log writes at debug level under the given tag.
 */
package com.ellaza.android.sdkota.api;

import android.util.Log;

/**
 * Log of the api engine.
 */
public final class ApiLog {

	private static final ApiLog INSTANCE = new ApiLog();

	private ApiLog() {
	}

	public static ApiLog getInstance() {
		return INSTANCE;
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
