/*
 * A DexPluginLoader and a DownloadController are tied to one DexEventListener: loader outcomes and
 * download failures are passed straight to the listener, and a finished download runs install.
 * query compares the server's version with installedVersion, which scans version directories on
 * disk. It then adds a task whose id is model_version. install and modelOf split that id again at
 * its last underscore to recover the model and the version. start and stop reach the controller
 * only on a real change of the started flag.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;

import com.ellaza.android.sdkota.constant.SdkConstants;
import com.ellaza.android.sdkota.model.DexInnerModel;
import com.ellaza.android.sdkota.model.DownloadTask;
import com.ellaza.android.sdkota.model.FileInfo;
import com.ellaza.android.sdkota.model.FileSystemConfig;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Loads and updates the plugins of one app key. A plugin loads from the newest version installed
 * by an update, else from the copy in the app's assets (version 0). A query asks the OTA server for
 * a newer version; a found patch (a zip of update/filesystem_config.txt and the files it lists) is
 * downloaded to its version's directory, checked against its md5 and unpacked where
 * DexPluginLoader loads from. Every outcome goes to the listener.
 */
public class DexUpdateManager {

	/** error code of onUpdateError when a patch can't be downloaded or installed */
	public static final int ERROR_DOWNLOAD = 1;
	/**
	 * Sent by install when the pack can't be unpacked, its config can't be read, a move fails or
	 * the class file is absent afterwards.
	 */
	public static final int ERROR_INSTALL = 2;

	private final Context context;
	private final String appKey;
	private final String authCode;
	private final DexEventListener listener;
	private final DexPluginLoader loader;
	private final DownloadController downloadController;
	/**
	 * Makes a repeated start or stop a no-op, so the controller is started or stopped once for
	 * each change.
	 */
	private boolean started;

	public DexUpdateManager(Context context, String appKey, String authCode, DexEventListener listener) {
		this.context = context;
		this.appKey = appKey;
		this.authCode = authCode;
		this.listener = listener;
		// Each of the three loader outcomes maps to exactly one listener method. The SDK name goes
		// to the loader as well as to every PathHelper call here.
		this.loader = new DexPluginLoader(context, new LoadCallback() {
			@Override
			public void onLoaded(DexInnerModel model, ClassLoader classLoader) {
				DexUpdateManager.this.listener.onDexLoadSuccess(model, classLoader);
			}

			@Override
			public void onError(String errorMsg, DexInnerModel model) {
				DexUpdateManager.this.listener.onDexExecuteFail(errorMsg, model);
			}

			@Override
			public void onMissing(DexInnerModel model) {
				DexUpdateManager.this.listener.onDexFileNotExist(model);
			}
		}, SdkConstants.SDK_NAME);
		// Only a refused add reaches the listener, as ERROR_DOWNLOAD. An added or an existing task
		// stays silent, and controller errors are only logged.
		this.downloadController = new DownloadController(new DownloadListener() {
			@Override
			public void onTaskAdded(DownloadTask task) {
			}

			@Override
			public void onTaskExists(DownloadTask task) {
			}

			@Override
			public void onTaskAddFailed(DownloadTask task) {
				DexUpdateManager.this.listener.onUpdateError(task.getAlias(), ERROR_DOWNLOAD);
			}

			@Override
			public void onError(String msg) {
				DexLog.log("DexUpdateManager", "download: " + msg);
			}
		}, context, new TaskCallback() {
			@Override
			public void onTaskFinished(String taskId, String path) {
				install(taskId, path);
			}

			@Override
			public void onTaskFailed(String taskId, String reason) {
				downloadController.deleteTask(taskId);
				// modelOf cuts off the version suffix, so "ab_7" reports the model "ab".
				DexUpdateManager.this.listener.onUpdateError(modelOf(taskId), ERROR_DOWNLOAD);
			}
		});
	}

	public void start() {
		if (!started) {
			started = true;
			downloadController.start();
		}
	}

	public void stop() {
		if (started) {
			started = false;
			downloadController.stop();
		}
	}

	/**
	 * Loads the plugin file that is on disk.
	 */
	public void loadDex(String model, String className) {
		// With no init file, initFlag is always 1, so the loader only loads what is already on
		// disk, including version 0.
		load(model, null, className);
	}

	/**
	 * Unpacks the plugin from the asset initFileName first, unless an update is installed.
	 */
	public void loadDexWithInit(String model, String initFileName, String className) {
		// initFlag is 0 only while no update is installed, so the asset copy is unpacked only when
		// version 0 is the one to load.
		load(model, initFileName, className);
	}

	private void load(String model, String initFileName, String className) {
		// Picks the newest installed update; 0 falls back to the directories of the asset copy.
		int version = installedVersion(model);
		// A null init file gives 1. An init file with version 3 gives 1. An init file with version
		// 0 gives 0.
		DexInnerModel inner = newModel(model, className, initFileName, version,
				initFileName == null || version > 0 ? 1 : 0);
		// The native library directory belongs to the same version as the class file, so a plugin
		// and its libraries come from one version.
		loader.loadPlugin(inner, initFileName, className,
				PathHelper.getSoDir(context, SdkConstants.SDK_NAME, model, version));
	}

	/**
	 * Asks for a version newer than the installed one; mapList goes along as request headers.
	 */
	public void query(final String model, List<Map<String, String>> mapList, boolean isRealTime) {
		// Read once, before the request. The callback compares against this snapshot, and the same
		// number is sent to the server as text.
		final int installed = installedVersion(model);
		PatchQueryController controller = new PatchQueryController(context, new PatchListener() {
			@Override
			public void onPatchFound(String modelList, QueryResponse response) {
				// A version not above the installed one, or a missing url, counts as no update.
				// With 3 installed, a response of 3 reports onWithOutUpdate.
				if (response.getVersion() <= installed || response.getUrl() == null) {
					listener.onWithOutUpdate(model);
					return;
				}
				// modelOf and install split this id at its last underscore, so the version must
				// stay the part after it.
				String taskId = model + "_" + response.getVersion();
				// For model a.b at version 4 this gives <filesDir>/sdkota/ab/4/decode/ab_4.zip.
				String path = PathHelper.getDecodeDir(context, SdkConstants.SDK_NAME, model, response.getVersion())
						+ File.separator + PathHelper.getDecodeFileName(SdkConstants.SDK_NAME, model, response.getVersion());
				DownloadTask task = new DownloadTask(taskId, response.getUrl(), path, model, response.getMd5());
				// Any non-negative result starts the task, including 0 for an id that is already
				// known.
				if (downloadController.addTask(task) >= 0) {
					downloadController.startTask(taskId);
				}
			}

			@Override
			public void onPatchNotFound(String modelList) {
				listener.onWithOutUpdate(model);
			}

			@Override
			public void onPatchRecalled(String modelList) {
				// A recalled patch and a removed patch both report onNoMatchMsg, not
				// onWithOutUpdate.
				listener.onNoMatchMsg(model);
			}

			@Override
			public void onPatchRemoved(String modelList) {
				listener.onNoMatchMsg(model);
			}

			@Override
			public void onError(String msg) {
				// An error that carries no server code is reported with -1.
				listener.onQueryFail(model, -1);
			}

			@Override
			public void onQueryFailed(String modelList, int code) {
				listener.onQueryFail(model, code);
			}
		});
		// A new controller serves each query, and it is started before the request is sent.
		controller.start();
		controller.queryPatch(appKey, String.valueOf(installed), authCode, model, mapList);
	}

	/**
	 * Unpacks a downloaded patch and moves its files to where the version loads from.
	 */
	private void install(String taskId, String path) {
		// Both values come from the task id. "ab_12" gives the model "ab" and the version 12.
		String model = modelOf(taskId);
		int version = Integer.parseInt(taskId.substring(taskId.lastIndexOf('_') + 1));
		// The finished task is removed before unpacking, whatever the outcome of the install.
		downloadController.removeFinishedTask(taskId);
		// The pack is unpacked beside the zip, into decode/initFile of the same version.
		String unpacked = new File(path).getParent() + File.separator + "initFile";
		boolean ok = false;
		try {
			UnzipHelper.unzip(path, unpacked);
			FileSystemConfig config = FileHelper.readFileSystemConfig(unpacked + File.separator + "update"
					+ File.separator + "filesystem_config.txt");
			// An unreadable config leaves ok false. An empty config leaves ok true, so the result
			// then rests on a class file that is already in place.
			if (config != null) {
				ok = true;
				for (FileInfo info : config.getFileInfos()) {
					String from = unpacked + File.separator + "update" + File.separator + info.getName();
					// The DEX entry is renamed to the version's standard jar name, while SO
					// entries keep their names in the so directory. The &= keeps ok false once any
					// move fails, but the later moves still run.
					if (info.getType() == FileInfo.FileType.DEX) {
						ok &= FileHelper.moveFile(from, PathHelper.getDexDir(context, SdkConstants.SDK_NAME, model, version),
								PathHelper.getDexFileName(SdkConstants.SDK_NAME, model, version));
					} else {
						ok &= FileHelper.moveFile(from, PathHelper.getSoDir(context, SdkConstants.SDK_NAME, model, version),
								info.getName());
					}
				}
			}
		} catch (Exception e) {
			// An exception during unpacking or moving leaves ok as it stood, and the check below
			// decides the outcome.
			DexLog.log("DexUpdateManager", "install " + path + " err=" + e);
		}
		File dex = new File(PathHelper.getDexDir(context, SdkConstants.SDK_NAME, model, version),
				PathHelper.getDexFileName(SdkConstants.SDK_NAME, model, version));
		// Success needs every move to succeed and the class file to exist. On failure the class
		// file is deleted, so installedVersion never counts this version.
		if (ok && dex.exists()) {
			// The model reported for a success has no class name and no init file, and its
			// initFlag is 1.
			listener.onUpdateSuccess(newModel(model, null, null, version, 1));
		} else {
			dex.delete();
			listener.onUpdateError(model, ERROR_INSTALL);
		}
	}

	/**
	 * The newest version an update installed, 0 when none.
	 */
	private int installedVersion(String model) {
		// Only all-digit directory names count, and only those that hold dex/<prefix>_<n>.jar.
		// Directories 2 and 5 with a jar only in 2 give 2.
		int installed = 0;
		String[] names = new File(PathHelper.getModelDir(context, SdkConstants.SDK_NAME, model)).list();
		// list returns null when the model directory doesn't exist yet, and that yields 0.
		for (String name : names == null ? new String[0] : names) {
			if (name.matches("[0-9]+") && Integer.parseInt(name) > installed
					&& new File(PathHelper.getDexDir(context, SdkConstants.SDK_NAME, model, Integer.parseInt(name)),
							PathHelper.getDexFileName(SdkConstants.SDK_NAME, model, Integer.parseInt(name))).exists()) {
				installed = Integer.parseInt(name);
			}
		}
		return installed;
	}

	private DexInnerModel newModel(String model, String className, String initFileName, int version, int initFlag) {
		// fromAssets is always false here. The version serves both as modelType and as the key to
		// the directory and the file name.
		return new DexInnerModel(model, className, initFileName, version,
				PathHelper.getDexDir(context, SdkConstants.SDK_NAME, model, version),
				PathHelper.getDexFileName(SdkConstants.SDK_NAME, model, version), false, initFlag);
	}

	private static String modelOf(String taskId) {
		// Keeps everything before the last underscore, so a model name may itself contain
		// underscores.
		return taskId.substring(0, taskId.lastIndexOf('_'));
	}
}
