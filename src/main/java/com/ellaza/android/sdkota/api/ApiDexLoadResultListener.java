/*
 * One method per outcome: success hands over the loader for the plugin's classes, and the other
 * two report a missing file or an error text.
 */
package com.ellaza.android.sdkota.api;

import com.ellaza.android.sdkota.model.DexModel;

/**
 * Result of loading a plugin, delivered on the main thread.
 */
public interface ApiDexLoadResultListener {

	void onDexLoadSuccess(DexModel dexModel, ClassLoader classLoader);

	void onDexFileNotExist(DexModel dexModel);

	void onDexExecuteFail(String errorMsg, DexModel dexModel);
}
