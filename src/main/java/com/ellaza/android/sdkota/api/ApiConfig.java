/*
 * setLogPath keeps the path in a static field shared across the process.
 */
package com.ellaza.android.sdkota.api;

/**
 * Settings shared by the api engine.
 */
public final class ApiConfig {

	private static String logPath;

	private ApiConfig() {
	}

	public static void setLogPath(String path) {
		logPath = path;
	}
}
