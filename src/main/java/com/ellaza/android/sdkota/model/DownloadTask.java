/*
 * Immutable description of one download, whose alias carries the model name. sectionCount stays 1
 * and tryCount stays 3, since no setter changes them.
 */
package com.ellaza.android.sdkota.model;

/**
 * A file to download: from url to path, checked against md5 when it is set.
 */
public class DownloadTask {

	/**
	 * DexUpdateManager builds ids in the form model_version, such as ab_4.
	 */
	private final String taskId;
	private final String url;
	private final String path;
	private final String alias;
	private final String md5;
	private int sectionCount = 1;
	private int tryCount = 3;

	public DownloadTask(String taskId, String url, String path, String alias, String md5) {
		this.taskId = taskId;
		this.url = url;
		this.path = path;
		this.alias = alias;
		this.md5 = md5;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public String getAlias() {
		return alias;
	}

	public String getMd5() {
		return md5;
	}

	public int getSectionCount() {
		return sectionCount;
	}

	public int getTryCount() {
		return tryCount;
	}
}
