/*
 * Reads the identifiers fresh on each call. getSid joins them with underscores, serial first, and
 * a null part appears as the text "null".
 */
package com.ellaza.android.guid;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device identifiers that the GUID is made from and verified against.
 */
public final class AndroidUtils {

	public static String getSerialno() {
		return Build.SERIAL;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// The device's id: serial, android id and model together.
	public static String getSid(Context context) {
		return getSerialno() + "_" + getAndroidId(context) + "_" + Build.MODEL;
	}
}
