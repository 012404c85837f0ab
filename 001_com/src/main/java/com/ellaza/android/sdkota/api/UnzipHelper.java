package com.ellaza.android.sdkota.api;

import java.io.File;

public final class UnzipHelper {

	private UnzipHelper() {
	}

	/**
	 * The file a zip entry unpacks to under dir, with its parent directories made.
	 */
	public static File getOutFile(String dir, String entryName) {
		File file = new File(dir, entryName);
		file.getParentFile().mkdirs();
		return file;
	}
}
