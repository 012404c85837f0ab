/*
 * Writes the key to the sc_api preferences with apply; the disk write is asynchronous, but reads
 * in this process see the new value at once.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;

/**
 * Keeps the app key of the api engine in the app's preferences.
 */
public final class AppKeyReader {

	private static final String PREFS = "sc_api";
	private static final String KEY = "app_key";

	private AppKeyReader() {
	}

	public static void setAppKey(Context context, String appKey) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, appKey).apply();
	}
}
