/*
 * Wraps one ApiEngine, created with the given Context, and forwards user, proxy, URL, key and
 * transfer calls to it. start() is guarded by the started flag, so the engine is started at most
 * once. stop() never clears that flag, so a later start() returns without restarting the engine.
 * setAppKey hands the key to the engine and also passes it to AppKeyReader with the stored
 * Context.
 */
package com.ellaza.android.sc.api;

import android.content.Context;

import com.ellaza.android.sdkota.api.ApiConfig;
import com.ellaza.android.sdkota.api.ApiEngine;
import com.ellaza.android.sdkota.api.ApiLog;
import com.ellaza.android.sdkota.api.AppKeyReader;

public class ApiManager {

	private ApiEngine engine;
	private Context context;
	/**
	 * Set only by start(); nothing here resets it.
	 */
	private boolean started = false;

	public ApiManager(Context context) {
		this.context = context;
		this.engine = new ApiEngine(context);
	}

	public final void setUserID(String id) {
		if (this.engine != null)
			this.engine.setUserID(id);
	}

	public final void setLogPath(String path) {
		ApiConfig.setLogPath(path);
	}

	public final void setProxy(String ip, int port) {
		if (this.engine != null)
			this.engine.setProxy(ip, port);
	}

	/**
	 * Unlike most setters here, this and setTransferListener call the engine without a null check.
	 */
	public final void transferData(int businessID, String tag, byte[] data, boolean isRealTime) {
		this.engine.transferData(businessID, tag, data, isRealTime);
	}

	public final void setTransferListener(OnTransferListener listener) {
		this.engine.setTransferListener(listener);
	}

	public final void addURL(String url) {
		if (this.engine != null) {
			this.engine.addURL(url);
		}
	}

	public final void start() {
		ApiLog.getInstance();
		ApiLog.log("ApiManager", "---start--111-" + started);
		// A second start() is logged and then ignored.
		if (started) {
			return;
		}
		started = true;
		ApiLog.getInstance();
		ApiLog.log("ApiManager", "---start---");
		this.engine.start();
		ApiLog.getInstance();
		ApiLog.log("ApiManager", "---start---end");
		
	}

	public final void setAppKey(String appKey) {
		if (this.engine != null) {
			ApiLog.getInstance();
			// The key is masked in the log: it prints null for a null key and "****" otherwise.
			ApiLog.log("ApiManager", "---appKey===" + (appKey == null ? null : "****"));
			this.engine.setAppKey(appKey);
		}
		// Runs even when the engine is null, so the key still reaches AppKeyReader.
		AppKeyReader.setAppKey(context, appKey);
	}

	public final void stop() {
		if (this.engine != null)
			this.engine.stop();
	}

}
