/*
 * Each key is digested by TextDigest into a file name under dir. get returns the bytes only while
 * the file's modification time is within maxAge. put overwrites the file, which restarts its age.
 * The directory must already exist, since put doesn't create it.
 */
package com.ellaza.android.sdkota.api;

import com.ellaza.android.guid.TextDigest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Response bodies kept as files in a directory, one per cache key, until they are older than the
 * cache's age: a day, or a month for the monthly cache.
 */
public final class ResponseCache {

	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final File dir;
	private final long maxAge;

	private ResponseCache(File dir, long maxAge) {
		this.dir = dir;
		this.maxAge = maxAge;
	}

	public static ResponseCache open(File dir) {
		return new ResponseCache(dir, DAY);
	}

	public static ResponseCache openMonthly(File dir) {
		// 31 days is 2,678,400,000 ms. Because DAY is a long, this product does not overflow int.
		return new ResponseCache(dir, 31 * DAY);
	}

	/**
	 * The byte array is returned as an Object. A missing, expired or unreadable file gives null,
	 * and an entry exactly maxAge old still counts as fresh.
	 */
	public Object get(String key) {
		File file = new File(dir, TextDigest.digest(key));
		if (!file.exists() || System.currentTimeMillis() - file.lastModified() > maxAge) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public void put(String key, byte[] data) {
		try {
			FileOutputStream os = new FileOutputStream(new File(dir, TextDigest.digest(key)));
			os.write(data);
			os.close();
		} catch (IOException e) {
			DexLog.log("ResponseCache", "put " + key + " err=" + e);
		}
	}
}
