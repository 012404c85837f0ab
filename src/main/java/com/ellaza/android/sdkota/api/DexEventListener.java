/*
 * Covers the outcomes of both result listeners, but each callback carries the inner model or the
 * model name. No thread switch is made, so an implementer must move any UI work to the main thread
 * itself.
 */
package com.ellaza.android.sdkota.api;

import com.ellaza.android.sdkota.model.DexInnerModel;

/**
 * Events of DexUpdateManager, on whichever thread they happen.
 */
public interface DexEventListener {

	void onUpdateSuccess(DexInnerModel innerDexModel);

	void onNoMatchMsg(String model);

	void onQueryFail(String model, int errorCode);

	void onUpdateError(String model, int errorCode);

	void onDexFileNotExist(DexInnerModel innerDexModel);

	void onWithOutUpdate(String model);

	void onDexLoadSuccess(DexInnerModel innerDexModel, ClassLoader classLoader);

	void onDexExecuteFail(String errorMsg, DexInnerModel innerDexModel);
}
