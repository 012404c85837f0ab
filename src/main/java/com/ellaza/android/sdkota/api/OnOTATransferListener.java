/*
 * Receives the tag, status code and raw body of one response.
 */
package com.ellaza.android.sdkota.api;

/**
 * The server's answer to data sent with DexApiManager.transferData.
 */
public interface OnOTATransferListener {

	void onTransferResponse(String tag, int code, byte[] body);
}
