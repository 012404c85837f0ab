/*
 * ApiEngine calls this once per URL per send, with code -1 and a null body when no answer came.
 */
package com.ellaza.android.sc.api;

/**
 * The server's answer to data sent with ApiManager.transferData.
 */
public interface OnTransferListener {

	void onTransferResponse(String tag, int code, byte[] body);
}
