/*
 * Outcomes of a patch query: found with its response, not found, recalled, removed, a general
 * error, or a failed status code.
 */
package com.ellaza.android.sdkota.api;

/**
 * Answers of PatchQueryController.queryPatch.
 */
public interface PatchListener {

	void onPatchFound(String model, QueryResponse response);

	void onPatchNotFound(String model);

	void onPatchRecalled(String model);

	void onPatchRemoved(String model);

	void onError(String msg);

	void onQueryFailed(String model, int code);
}
