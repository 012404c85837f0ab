/*
 * Stores the parsed list as given. An empty list means a config with no usable lines.
 */
package com.ellaza.android.sdkota.model;

import java.util.List;

/**
 * The files a plugin pack lists in update/filesystem_config.txt.
 */
public class FileSystemConfig {

	private final List<FileInfo> fileInfos;

	public FileSystemConfig(List<FileInfo> fileInfos) {
		this.fileInfos = fileInfos;
	}

	public List<FileInfo> getFileInfos() {
		return fileInfos;
	}
}
