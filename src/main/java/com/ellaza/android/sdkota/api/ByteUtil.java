/*
 * Reads the first four bytes, most significant first; the 0xff masks stop sign extension, so {-1,
 * 0, 0, 0} gives -16777216.
 */
package com.ellaza.android.sdkota.api;

public final class ByteUtil {

	private ByteUtil() {
	}

	/**
	 * Big-endian: {0, 0, 1, 2} is 258.
	 */
	public static int bytesToInt(byte[] bytes) {
		return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
	}
}
