/*
 * Immutable view of a plugin: model name, class name, init file name and version type. Only model
 * and modelType have getters, while toString shows all four.
 */
package com.ellaza.android.sdkota.model;

/**
 * A plugin as the app sees it.
 */
public class DexModel {

	private final String model;
	private final String className;
	private final String initFileName;
	private final int modelType;

	public DexModel(String model, String className, String initFileName, int modelType) {
		this.model = model;
		this.className = className;
		this.initFileName = initFileName;
		this.modelType = modelType;
	}

	public String getModel() {
		return model;
	}

	public int getModelType() {
		return modelType;
	}

	@Override
	public String toString() {
		return "DexModel{model=" + model + ", className=" + className + ", initFileName=" + initFileName
				+ ", modelType=" + modelType + '}';
	}
}
