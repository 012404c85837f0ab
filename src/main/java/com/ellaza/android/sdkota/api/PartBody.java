package com.ellaza.android.sdkota.api;

import java.io.OutputStream;

/**
 * A null filename drops the part's Content-Type line in BROWSER_COMPATIBLE mode.
 */
public interface PartBody extends BasePartBody{
	/**
	 * Writes out content to the given output stream.
	 * 
	 * @param out The output stream
	 */
	void writeTo(OutputStream out);

	/**
	 * The name of the body part.
	 * 
	 * @return The filename
	 */
	String getFilename();
}
