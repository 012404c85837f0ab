/*
 * Wraps a DownloadManager that start() creates and configures. It forwards add, start, remove and
 * delete requests for tasks by id, and turns addTask result codes into DownloadListener callbacks.
 * Until start() succeeds the manager is null, so every call does nothing except addTask, which
 * returns -2 and reports onError. stop() releases the manager but keeps the reference, and a later
 * start() builds a new one.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;

import com.ellaza.android.sdkota.model.DownloadTask;

public class DownloadController {

	private Context                  context;
	private DownloadListener         listener;
	private TaskCallback             callback;
	private DownloadManager          downloadManager;
	private boolean started;

	public DownloadController(DownloadListener listener, Context context, TaskCallback callback) {
		this.listener = listener;
		this.context = context;
		this.callback = callback;
	}



	public void start() {
    	if (started) {
			return;
		}
    	// The flag is set before the try, so if building the manager throws, later start() calls
    	// return early until stop() resets it.
    	started = true;
		try {
			/***
			 * 处理下载请求
			 */
			downloadManager = new DownloadManager(context);
			downloadManager.setUserName("admin");
			downloadManager.setEnabled(true);
			downloadManager.setTaskCallback(callback);
		} catch (Exception e) {
			DexLog.log("DownloadCtrl", "DownloadCtrl  get DownLoadManager called: " + e);
		}
    }

    public void stop() {
    	started = false;
		if (downloadManager != null) {
			downloadManager.release();
		}
    }

	/**
	 * 移除已完成的下载任务
	 */
	public final void removeFinishedTask(String taskId) {
		// Only a task that the manager reports as finished and still lists is removed; unknown or
		// running ids are ignored without notice.
		if (downloadManager != null && downloadManager.isTaskFinished(taskId) && downloadManager.getTaskIds().contains(taskId)) {
			downloadManager.removeTask(taskId);
		}
	}

	/**
	 * 开始下载
	 */
    public final void startTask(String taskId) {
    	// This is the reverse of removeFinishedTask: only listed tasks that are not yet finished
    	// get started.
    	if (downloadManager != null && !downloadManager.isTaskFinished(taskId) && downloadManager.getTaskIds().contains(taskId)) {
			DexLog.log("DownloadCtrl", "DownloadCtrl startTask taskId\uff1a" + taskId);
			downloadManager.startTask(taskId);
		}
	}

	/**
	 * 创建新的下载任务
	 */
    public final int addTask(DownloadTask mDownloadTask) {
    	// -2 means there is no manager; it also stays the result if manager.addTask throws before
    	// assigning.
    	int result = -2;
    	try {
			String taskUrl = mDownloadTask.getUrl();
			String taskId = mDownloadTask.getTaskId();
			String taskPath = mDownloadTask.getPath();
			String taskAlias = mDownloadTask.getAlias();
			int sectionCount =mDownloadTask.getSectionCount();
			int tryCount = mDownloadTask.getTryCount();
			String taskmd5 = mDownloadTask.getMd5();
			if ( downloadManager != null) {
				result = downloadManager.addTask(taskPath, taskId, taskUrl, taskAlias, sectionCount, tryCount, taskmd5);
			} else {
				result = -2;
			}
			DexLog.log("DownloadCtrl","DownLoadManager addTask result : " + result);
			if (listener != null) {
				// Codes map as -1 add failed, 0 already present and 1 added; any other value is
				// only logged and returned.
				switch (result) {
					case -2:
						listener.onError("manager == null");
						break;
					case -1:
						listener.onTaskAddFailed(mDownloadTask);
						break;
					case 0:
						listener.onTaskExists(mDownloadTask);
						break;
					case 1:
						listener.onTaskAdded(mDownloadTask);
						break;
					default:
						break;
				}
			}
		} catch (Exception e) {
			DexLog.logError("DownloadCtrl", "downLoad() ==err===", e);
			// Any exception, including one from a null task, is reported with the same message as
			// a missing manager.
			if (listener != null) {
				listener.onError("manager == null");
			}
		}

		return result;    	
    }

    /**
	 * 删除指定下载任务
	 */
    public final void deleteTask(String taskId) {
		if (downloadManager != null) {
			DexLog.log("DownloadCtrl", "DownloadCtrl deleteTask taskId\uff1a" + taskId);
			downloadManager.deleteTask(taskId);
		}
	}
}
