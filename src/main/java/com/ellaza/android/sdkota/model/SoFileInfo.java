/*
 * getFilePath returns the directory itself, not a file inside it.
 */
package com.ellaza.android.sdkota.model;

/**
 * The native library directory of a plugin.
 */
public class SoFileInfo extends DexFileInfo {

	public String getFilePath() {
		return getDir();
	}
}
