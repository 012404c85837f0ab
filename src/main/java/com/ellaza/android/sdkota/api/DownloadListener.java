/*
 * Outcomes of DownloadController.addTask: the task was added, already existed or was refused, or a
 * general error message.
 */
package com.ellaza.android.sdkota.api;

import com.ellaza.android.sdkota.model.DownloadTask;

/**
 * What became of DownloadController.addTask.
 */
public interface DownloadListener {

	void onTaskAdded(DownloadTask task);

	void onTaskExists(DownloadTask task);

	void onTaskAddFailed(DownloadTask task);

	void onError(String msg);
}
