/*
 * Creation is synchronized and lazy: the first caller's context supplies the application context,
 * and later callers' contexts are ignored.
 */
package com.ellaza.android.sc.api;

import android.content.Context;

/**
 * Hands out the one ApiManager of the app.
 */
public final class ApiProxy {

	private static ApiManager manager;

	private ApiProxy() {
	}

	public static synchronized ApiManager getInstance(Context context) {
		if (manager == null) {
			manager = new ApiManager(context.getApplicationContext());
		}
		return manager;
	}
}
