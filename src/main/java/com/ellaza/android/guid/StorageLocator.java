/*
 * Finds and caches the directories used for GUID files and for the origin log. The inner root
 * comes from the platform's external-storage APIs, trimmed back to the storage root when that root
 * is writable. The outer root is the first existing, writable candidate mount that does not look
 * like the inner one. Each path is computed on first request and kept in a static field, but a
 * null outer dir is recomputed on every call. getOuterGuidDir reads storageRoot without
 * initializing it, so getInnerGuidDir or getOriginDir must run first.
 */
package com.ellaza.android.guid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public final class StorageLocator {

	/**
	 * Inner storage root, set by initInnerStorage and retried only while it is empty.
	 */
	private static String storageRoot;
	/**
	 * Chosen outer root, possibly with the app's files suffix appended.
	 */
	private static String externalRoot;
	private static String innerGuidDir;
	private static String outerGuidDir;
	private static String originDir;
	
	
	/**
	 * Replaced with a fresh list on each outer-directory scan.
	 */
	private static List<String> candidatePaths = new LinkedList<String>();

	/**
	 * Any StatFs failure yields 0, so two unreadable paths compare as equal in size.
	 */
	private static long totalStorageBytes(final String path) {
		long totalBytes = 0;
		try {
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			totalBytes = totalBlocks * blockSize;
		} catch (final Exception e) {
		}
		return totalBytes;
	}

	/**
	 * Unlike totalStorageBytes, this lets exceptions from StatFs propagate to the caller.
	 */
	private static long availableStorageBytes(final String path) {
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableBytes = availableBlocks * blockSize;
		return availableBytes;
	}
	
	private static void initInnerStorage(Context context) {
		if (TextUtils.isEmpty(StorageLocator.storageRoot)) {
			// Before KitKat the primary external directory is used directly; from KitKat on, the
			// first app-specific external directory is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				StorageLocator.storageRoot = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
			} else {
				try {
					File[] files = context.getExternalFilesDirs(null);
					// If the first entry is null, storageRoot stays empty and the next caller
					// retries initialization.
					if (files != null && files.length > 0 && files[0] != null) {
						StorageLocator.storageRoot = files[0].getAbsolutePath();
						StorageLocator.storageRoot = stripAppDataPath(context, StorageLocator.storageRoot);
					}
				} catch (Exception e) {
					e.printStackTrace();
					StorageLocator.storageRoot = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				}
			}
		}
		if (GuidLog.isEnabled()) {
			GuidLog.log("初始化内置SD卡完成,sd1="+StorageLocator.storageRoot);
		}
	}
	
	// Uses the storage root above the app's private files dir if it is writable there.
	private static final String stripAppDataPath(Context context, String path) {
		// For example, /storage/emulated/0/Android/data/pkg/files, where pkg is this package's
		// name, becomes /storage/emulated/0 when a probe file can be created there.
		String androidDataSuffix = "/Android/data/" + context.getPackageName() + "/files";
		String newPath = path.replace(androidDataSuffix, "");
		// The probe file is named by the current time in milliseconds and deleted at once; if it
		// already exists or creation throws, the original path is kept.
		File f = new File(newPath, System.currentTimeMillis() + ".txt");
		try {
			if (f.createNewFile()) {
				f.delete();
				return newPath;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
	
	/**
	 * Gets volume paths through reflection on getVolumeList and StorageVolume.getPath; any failure
	 * returns the paths gathered so far, possibly none.
	 */
	@SuppressLint("InlinedApi")
	private static List<String> listVolumePaths(Context context) {
		List<String> paths = new LinkedList<String>();
		StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		try {
			Method getVolumeList = sm.getClass().getMethod("getVolumeList");
			Class<?> clsStorageVolume = Class.forName("android.os.storage.StorageVolume");
			Method getPath = clsStorageVolume.getMethod("getPath");
			Object[] volumes = (Object[])getVolumeList.invoke(sm);
			if (volumes == null || volumes.length <= 0) {
				return paths;
			}
			for (Object vol : volumes) {
				String path = (String)getPath.invoke(vol);
				paths.add(path);
			}
		} catch (Exception e) {
		}
		return paths;
	}
	
	/**
	 * Appends /mapbar/guid to storageRoot and caches the result.
	 */
	public static String getInnerGuidDir(Context context) {
		if (TextUtils.isEmpty(innerGuidDir)) {
			initInnerStorage(context);
			innerGuidDir = StorageLocator.storageRoot + "/mapbar/guid";
		}
		return innerGuidDir;
	}
	
	/**
	 * Returns null when no outer root is found; that null is not cached, so the scan runs again on
	 * the next call.
	 */
	public static String getOuterGuidDir(Context context) {
		if (TextUtils.isEmpty(outerGuidDir)) {
			String androidDataSuffix = "/Android/data/" + context.getPackageName() + "/files";
			// System volume paths come first, then the fixed mount points, and the first
			// acceptable candidate in that order wins.
			candidatePaths = listVolumePaths(context);
			candidatePaths.add("/mnt/emmc");
			candidatePaths.add("/mnt/extsdcard");
			candidatePaths.add("/mnt/ext_sdcard");
			candidatePaths.add("/sdcard-ext");
			candidatePaths.add("/mnt/sdcard-ext");

			candidatePaths.add("/sdcard2");
			candidatePaths.add("/sdcard");
			 
			candidatePaths.add("/mnt/sdcard2");
			candidatePaths.add("/mnt/sdcard");
			candidatePaths.add("/sdcard/sd");
			candidatePaths.add("/sdcard/external");
			candidatePaths.add("/flash");
			candidatePaths.add("/mnt/flash");
			candidatePaths.add("/mnt/sdcard/external_sd");
			candidatePaths.add("/mnt/external1");
			candidatePaths.add("/mnt/sdcard/extra_sd");
			candidatePaths.add("/mnt/sdcard/_ExternalSD");
			candidatePaths.add("/mnt/extrasd_bin");
			candidatePaths.add("/storage/extSdCard");
			candidatePaths.add("/storage/sdcard0");
			candidatePaths.add("/storage/sdcard1");
			
			
			int count = candidatePaths.size();
			for (int i = 0; i < count; i++) {
				// Skips blank paths and any candidate naming the inner root, comparing trimmed,
				// lowercased paths with /mnt also prefixed to either side; for example, root
				// /sdcard makes /mnt/sdcard count as the same path. A blank storageRoot skips
				// every candidate.
				boolean samePath_RK3188 = isBlank(storageRoot) || isBlank(candidatePaths.get(i)) || storageRoot.trim().toLowerCase().equals(candidatePaths.get(i).trim().toLowerCase()) || candidatePaths.get(i).trim().toLowerCase().equals(("/mnt" + storageRoot).trim().toLowerCase()) || storageRoot.trim().toLowerCase().equals(("/mnt" + candidatePaths.get(i)).trim().toLowerCase());

				if (!samePath_RK3188) {
					String path = candidatePaths.get(i);
					File folder = new File(path);
					if (folder.exists() && folder.canWrite()) {
						// A candidate with the same size, free space and entry count is taken as the inner storage itself
						boolean inner = totalStorageBytes(storageRoot) == totalStorageBytes(candidatePaths.get(i));
						// Matching total and free bytes is not enough to decide; a differing entry
						// count still makes such a candidate external.
						if (inner && availableStorageBytes(storageRoot) == availableStorageBytes(candidatePaths.get(i))) {
							File dir1 = new File(storageRoot);
							File dir2 = new File(candidatePaths.get(i));
							String[] list1 = dir1.list();
							String[] list2 = dir2.list();
							boolean listEquals = false;
							// Only the number of top-level entries is compared, not their names.
							if (list1 == null && list2 == null) {
								listEquals = true;
							} else if (list1 != null && list2 != null && list1.length == list2.length) {
								listEquals = true;
							}
							if (!listEquals) {
								externalRoot = candidatePaths.get(i);
								// Stops at the first accepted candidate.
								break;
							}
						} else {
							// A different total or free size makes the candidate external at once.
							externalRoot = candidatePaths.get(i);
							break;
						}
					}
				}
			}
			// Probes writability at the root; if that fails, it tries the app's files directory
			// under the root and switches to it when a probe file can be made there. If neither
			// probe succeeds, externalRoot stays as found.
			if (!TextUtils.isEmpty(externalRoot)) {
				File f = new File(externalRoot, System.currentTimeMillis() + ".txt");
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!f.exists()) {
					f = new File(externalRoot + androidDataSuffix, System.currentTimeMillis() + ".txt");
					try {
						if (f.createNewFile()) {
							f.delete();
							externalRoot += androidDataSuffix;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					f.delete();
				}
			}
			if (GuidLog.isEnabled()) {
				GuidLog.log("初始化外置SD卡完成,sd2="+externalRoot);
			}
			// with no external storage there is no outer dir
			outerGuidDir = TextUtils.isEmpty(externalRoot) ? null : externalRoot + "/mapbar/guid";
		}
		return outerGuidDir;
	}
	
	/**
	 * Null or whitespace-only strings count as blank.
	 */
	private static boolean isBlank(String value) {
		return value == null || "".equals(value.trim());
	}
	
	
	/**
	 * The origin directory is storageRoot + /guid/origin, outside the /mapbar/guid directory used
	 * for GUID files.
	 */
	public static String getOriginDir(Context context) {
		if (TextUtils.isEmpty(originDir)) {
			if (TextUtils.isEmpty(storageRoot)) {
				initInnerStorage(context);
			}
			originDir = storageRoot + "/guid/origin";
		}
		return originDir;
	}
	
}
