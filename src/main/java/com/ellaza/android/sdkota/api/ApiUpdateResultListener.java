/*
 * Each method is one outcome of the query: an update, no match, a failed query with its error
 * code, an update error, or nothing to update.
 */
package com.ellaza.android.sdkota.api;

import com.ellaza.android.sdkota.model.DexModel;

/**
 * Result of a plugin update query, delivered on the main thread.
 */
public interface ApiUpdateResultListener {

	void onUpdateSuccess(DexModel dexModel);

	void onNoMatchMsg();

	void onQueryFail(String model, int errorCode);

	void onUpdateError(int errorCode);

	void onWithOutUpdate();
}
