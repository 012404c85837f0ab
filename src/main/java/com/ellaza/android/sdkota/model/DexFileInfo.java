/*
 * Mutable holder filled through its setters. Only dir and fileName can be read back, and the
 * subclasses describe the unpacked pack and the native library directory.
 */
package com.ellaza.android.sdkota.model;

/**
 * A plugin file: the model it belongs to, its directory and name, and its version type (0 is the
 * copy from the assets).
 */
public class DexFileInfo {

	private String modelName;
	private String dir;
	private String fileName;
	private int type;

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setType(int type) {
		this.type = type;
	}
}
