/*
 * Every plugin path is built from the context's files directory, the SDK name and the cleaned
 * model name. This lets the downloader, the installer, the loader and the version scan agree on
 * one layout. getVersionDir is the shared base, and getDecodeDir, getDexDir and getSoDir each
 * append a fixed name to it.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;

import java.io.File;

/**
 * Where each version of a plugin lives: <filesDir>/<sdkName>/<model>/<version>/ with the unpacked
 * pack in decode/, the class file in dex/ and native libraries in so/. Version 0 is the copy from
 * the app's assets. The model name loses its dots, dashes and slashes.
 */
public final class PathHelper {

	private PathHelper() {
	}

	/**
	 * Package-private, because the version scan lists this directory to find installed versions.
	 */
	static String getModelDir(Context context, String sdkName, String model) {
		return context.getFilesDir().getAbsolutePath() + File.separator + sdkName + File.separator + prefix(model);
	}

	private static String getVersionDir(Context context, String sdkName, String model, int version) {
		return getModelDir(context, sdkName, model) + File.separator + version;
	}

	public static String getDecodeDir(Context context, String sdkName, String model, int version) {
		return getVersionDir(context, sdkName, model, version) + File.separator + "decode";
	}

	public static String getDecodeFileName(String sdkName, String model, int version) {
		// Model com.a-b at version 2 gives comab_2.zip.
		return prefix(model) + "_" + version + ".zip";
	}

	public static String getDexDir(Context context, String sdkName, String model, int version) {
		return getVersionDir(context, sdkName, model, version) + File.separator + "dex";
	}

	public static String getDexFileName(String sdkName, String model, int version) {
		// Uses the same stem as the zip, such as comab_2.jar, so the jar name alone identifies its
		// version.
		return prefix(model) + "_" + version + ".jar";
	}

	public static String getSoDir(Context context, String sdkName, String model, int version) {
		return getVersionDir(context, sdkName, model, version) + File.separator + "so";
	}

	/**
	 * Models that differ only in dots, dashes or slashes get one prefix and so share one directory
	 * tree.
	 */
	private static String prefix(String model) {
		return model.replace(".", "").replace("-", "").replace("/", "");
	}
}
