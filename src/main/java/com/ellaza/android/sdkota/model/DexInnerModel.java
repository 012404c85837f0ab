/*
 * Immutable description handed to the loader and the listener. DexUpdateManager builds it with the
 * version as modelType, that version's dex directory and jar name, fromAssets false, and the
 * initFlag chosen by load.
 */
package com.ellaza.android.sdkota.model;

/**
 * A plugin version as the loader sees it: its class file's directory and name. initFlag 0 asks
 * for the copy in the assets to be unpacked first; 1 loads the file that is there. modelType is
 * the version.
 */
public class DexInnerModel {

	private final String modelName;
	private final String className;
	private final String initFileName;
	private final int modelType;
	/**
	 * For model ab at version 3 this is <filesDir>/sdkota/ab/3/dex, and fileName is ab_3.jar.
	 */
	private final String dir;
	private final String fileName;
	private final boolean fromAssets;
	private final int initFlag;

	public DexInnerModel(String modelName, String className, String initFileName, int modelType,
			String dir, String fileName, boolean fromAssets, int initFlag) {
		this.modelName = modelName;
		this.className = className;
		this.initFileName = initFileName;
		this.modelType = modelType;
		this.dir = dir;
		this.fileName = fileName;
		this.fromAssets = fromAssets;
		this.initFlag = initFlag;
	}

	public String getName() {
		return modelName;
	}

	public String getClassName() {
		return className;
	}

	public String getInitFileName() {
		return initFileName;
	}

	public int getModelType() {
		return modelType;
	}

	public String getDir() {
		return dir;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isFromAssets() {
		return fromAssets;
	}

	public int getInitFlag() {
		return initFlag;
	}

	@Override
	public String toString() {
		// Labels modelType as version, and leaves out initFileName and fromAssets.
		return "DexInnerModel{modelName=" + modelName + ", className=" + className + ", version=" + modelType
				+ ", dir=" + dir + ", fileName=" + fileName + ", initFlag=" + initFlag + '}';
	}
}
