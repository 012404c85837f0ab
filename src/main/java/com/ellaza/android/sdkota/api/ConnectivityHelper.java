/*
 * Created lazily on the first getInstance, from the application context, so the manager is looked
 * up once and later callers' contexts are ignored. getInstance is synchronized, so two first
 * callers still build only one instance.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * The app's connectivity service, shared by the requests.
 */
public final class ConnectivityHelper {

	private static ConnectivityHelper instance;

	private final ConnectivityManager connectivityManager;

	private ConnectivityHelper(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static synchronized ConnectivityHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ConnectivityHelper(context.getApplicationContext());
		}
		return instance;
	}

	public ConnectivityManager getConnectivityManager() {
		return connectivityManager;
	}
}
