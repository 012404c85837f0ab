/*
 * Two download outcomes, each keyed by task id: the finished file's path, or the reason for the
 * failure.
 */
package com.ellaza.android.sdkota.api;

/**
 * End of a download started by DownloadManager, on its download thread.
 */
public interface TaskCallback {

	void onTaskFinished(String taskId, String path);

	void onTaskFailed(String taskId, String reason);
}
