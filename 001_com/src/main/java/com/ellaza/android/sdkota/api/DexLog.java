package com.ellaza.android.sdkota.api;

import android.util.Log;

/**
 * Log of the plugin loading and update. Nothing is buffered, so clear has nothing to drop.
 */
public final class DexLog {

	private static final String TAG = "DexLog";

	private static final DexLog INSTANCE = new DexLog();

	private DexLog() {
	}

	public static DexLog getInstance() {
		return INSTANCE;
	}

	public static void ensureInit() {
	}

	public static boolean isDebug() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void clear() {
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
