/*
 * One line of filesystem_config.txt: a file name and its type.
 */
package com.ellaza.android.sdkota.model;

/**
 * One file a plugin pack lists.
 */
public class FileInfo {

	/**
	 * The constant names must match the config's type word exactly, because valueOf parses it.
	 */
	public enum FileType {
		DEX, SO
	}

	private final String name;
	private final FileType type;

	public FileInfo(String name, FileType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public FileType getType() {
		return type;
	}
}
