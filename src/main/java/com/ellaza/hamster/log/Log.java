/*
 * Writes debug lines to Android's log under one fixed tag.
 */
package com.ellaza.hamster.log;

/**
 * ADAS日志
 */
public class Log {

	private static final String TAG = "Hamster";

	public static void d(String msg) {
		android.util.Log.d(TAG, msg);
	}
}
