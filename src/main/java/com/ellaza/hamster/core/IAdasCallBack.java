/*
 * Calls the ADAS core makes to its host: setup done, licence results, warnings and detection
 * results.
 */
package com.ellaza.hamster.core;

/**
 * ADAS回调. onResult purpose 0 carries the tracked vehicles (List of Vehicle), 2 the Lane; warnings
 * are 0 and 1 forward collision, 2 lane departure, 3 front vehicle start, 4 own vehicle rolling.
 */
public interface IAdasCallBack {

	void onInited();

	void onVerify(boolean result);

	void onWarning(int warning);

	void onResult(int purpose, Object obj);

	void onAuthority(String message);
}
