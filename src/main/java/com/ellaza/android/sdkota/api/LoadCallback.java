/*
 * Three outcomes of loading a plugin: a ready class loader, an error with its message, or a
 * missing file.
 */
package com.ellaza.android.sdkota.api;

import com.ellaza.android.sdkota.model.DexInnerModel;

/**
 * Result of DexPluginLoader.
 */
public interface LoadCallback {

	void onLoaded(DexInnerModel model, ClassLoader classLoader);

	void onError(String errorMsg, DexInnerModel model);

	void onMissing(DexInnerModel model);
}
