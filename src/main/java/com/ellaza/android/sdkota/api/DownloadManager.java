/*
 * Tasks are held in a concurrent map by id. addTask registers a task, startTask spawns a thread
 * that runs download, and the TaskCallback hears the finish or the failure from that thread.
 * setEnabled(true) must come before startTask, which otherwise does nothing, and release disables
 * the manager and forgets all tasks. An md5 mismatch ends the tries at once.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files, each task on its own thread, in one piece, trying up to its try count. A file
 * whose md5 differs from the task's is deleted and the task fails. The callback hears the end of
 * each task.
 */
public class DownloadManager {

	/**
	 * The download thread sets finished, and isTaskFinished reads it from other threads, hence
	 * volatile.
	 */
	private static class Task {
		String path;
		String url;
		String md5;
		int tryCount;
		volatile boolean finished;
	}

	private final Context context;
	private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();
	private String userName;
	private volatile boolean enabled;
	private TaskCallback callback;

	public DownloadManager(Context context) {
		this.context = context;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTaskCallback(TaskCallback callback) {
		this.callback = callback;
	}

	/**
	 * -1 when the task lacks its path, id or url; 0 when the id is known; 1 when added.
	 */
	public int addTask(String path, String taskId, String url, String alias, int sectionCount, int tryCount, String md5) {
		if (path == null || taskId == null || url == null) {
			return -1;
		}
		// A duplicate id keeps the path, url and md5 of the first task.
		if (tasks.containsKey(taskId)) {
			return 0;
		}
		Task task = new Task();
		task.path = path;
		task.url = url;
		task.md5 = md5;
		// A try count of zero or less still gets one attempt: 0 becomes 1, while 3 stays 3.
		task.tryCount = Math.max(1, tryCount);
		tasks.put(taskId, task);
		return 1;
	}

	public Set<String> getTaskIds() {
		// Returns a live view of the map, which changes as tasks are added or removed.
		return tasks.keySet();
	}

	public boolean isTaskFinished(String taskId) {
		Task task = tasks.get(taskId);
		return task != null && task.finished;
	}

	public void startTask(final String taskId) {
		final Task task = tasks.get(taskId);
		// A disabled manager or an unknown id is ignored silently, with no callback.
		if (!enabled || task == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(taskId, task);
			}
		}, "DownloadManager").start();
	}

	public void removeTask(String taskId) {
		tasks.remove(taskId);
	}

	/**
	 * Unlike removeTask, this also deletes the file at the task's path.
	 */
	public void deleteTask(String taskId) {
		Task task = tasks.remove(taskId);
		if (task != null) {
			new File(task.path).delete();
		}
	}

	public void release() {
		enabled = false;
		tasks.clear();
	}

	private void download(String taskId, Task task) {
		File file = new File(task.path);
		file.getParentFile().mkdirs();
		String reason = null;
		for (int i = 0; i < task.tryCount; i++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				// A status other than 200 records the reason and moves on to the next try.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					reason = "http " + conn.getResponseCode();
					conn.disconnect();
					continue;
				}
				// The digest is fed the same bytes that are written, so the file is never read
				// back.
				MessageDigest digest = MessageDigest.getInstance("MD5");
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int len;
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
					digest.update(buf, 0, len);
				}
				os.close();
				is.close();
				conn.disconnect();
				StringBuilder md5 = new StringBuilder();
				// Builds lower-case hex from the 16 digest bytes, which is then compared
				// case-insensitively. A null md5 on the task skips the check.
				for (byte b : digest.digest()) {
					md5.append(String.format("%02x", b & 0xff));
				}
				if (task.md5 != null && !task.md5.equalsIgnoreCase(md5.toString())) {
					reason = "md5 mismatch";
					// break, not continue: a mismatch is not retried, and the file is deleted
					// below.
					break;
				}
				// finished is set before the callback, so isTaskFinished already reports true
				// during it.
				task.finished = true;
				if (callback != null) {
					callback.onTaskFinished(taskId, task.path);
				}
				return;
			} catch (Exception e) {
				// The exception's text becomes the reason, and the next try writes the file again
				// from the start, since FileOutputStream truncates it.
				reason = e.toString();
			}
		}
		// Reached when all tries fail or on an md5 mismatch. The task stays in the map.
		file.delete();
		DexLog.log("DownloadManager", "task " + taskId + " failed: " + reason);
		if (callback != null) {
			callback.onTaskFailed(taskId, reason);
		}
	}
}
