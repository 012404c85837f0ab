/*
 * Thin static wrappers over android.util.Log: debug messages go under the caller's tag or the
 * fixed DexLog tag, and logError writes at error level with its throwable.
 */
package com.ellaza.android.sdkota.api;

import android.util.Log;

/**
 * Log of the plugin loading and update.
 */
public final class DexLog {

	private static final String TAG = "DexLog";

	private DexLog() {
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(String tag, String msg, Throwable e) {
		Log.d(tag, msg, e);
	}

	public static void logError(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
