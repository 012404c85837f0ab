package com.ellaza.android.sdkota.api;

import android.content.Context;

import com.ellaza.android.sdkota.constant.SdkConstants;
import com.ellaza.android.sdkota.model.DexInnerModel;

import java.util.List;
import java.util.Map;

/**
 * Loads the plugins of one app key through DexPluginLoader and reports to the listener.
 */
public class DexUpdateManager {

	private final Context context;
	private final String appKey;
	private final String authCode;
	private final DexEventListener listener;
	private final DexPluginLoader loader;
	private boolean started;

	public DexUpdateManager(Context context, String appKey, String authCode, DexEventListener listener) {
		this.context = context;
		this.appKey = appKey;
		this.authCode = authCode;
		this.listener = listener;
		this.loader = new DexPluginLoader(context, new LoadCallback() {
			@Override
			public void onLoaded(DexInnerModel model, ClassLoader classLoader) {
				DexUpdateManager.this.listener.onDexLoadSuccess(model, classLoader);
			}

			@Override
			public void onError(String errorMsg, DexInnerModel model) {
				DexUpdateManager.this.listener.onDexExecuteFail(errorMsg, model);
			}

			@Override
			public void onMissing(DexInnerModel model) {
				DexUpdateManager.this.listener.onDexFileNotExist(model);
			}
		}, SdkConstants.SDK_NAME);
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	/**
	 * Loads the plugin file that is on disk.
	 */
	public void loadDex(String model, String className) {
		load(model, null, className);
	}

	/**
	 * Unpacks the plugin from the asset initFileName first.
	 */
	public void loadDexWithInit(String model, String initFileName, String className) {
		load(model, initFileName, className);
	}

	private void load(String model, String initFileName, String className) {
		int version = 0;
		DexInnerModel inner = new DexInnerModel(model, className, initFileName, version,
				PathHelper.getDexDir(context, SdkConstants.SDK_NAME, model, version),
				PathHelper.getDexFileName(SdkConstants.SDK_NAME, model, version),
				false, initFileName == null ? 1 : 0);
		loader.loadPlugin(inner, initFileName, className,
				PathHelper.getSoDir(context, SdkConstants.SDK_NAME, model, version));
	}

	/**
	 * No update server is set up yet: the query fails.
	 */
	public void query(String model, List<Map<String, String>> mapList, boolean isRealTime) {
		listener.onQueryFail(model, -1);
	}
}
