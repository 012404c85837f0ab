/*
 * Unpacks a zip entry by entry into a directory, keeping each entry's relative path. Directory
 * entries are skipped, because getOutFile makes the folders.
 */
package com.ellaza.android.sdkota.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class UnzipHelper {

	private UnzipHelper() {
	}

	/**
	 * The file a zip entry unpacks to under dir, with its parent directories made.
	 */
	public static File getOutFile(String dir, String entryName) {
		File file = new File(dir, entryName);
		// A zip may list a file before its directory, or leave the directory entry out, so each
		// file makes its own parents.
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * Unpacks every file of the zip under dir.
	 */
	public static void unzip(String zipPath, String dir) throws IOException {
		ZipFile zipFile = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			// One buffer serves every entry.
			byte[] buf = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				InputStream is = zipFile.getInputStream(entry);
				OutputStream os = new FileOutputStream(getOutFile(dir, entry.getName()));
				int len;
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
				os.close();
				is.close();
			}
		} finally {
			// The zip is closed whether or not an entry fails. A failure part way through leaves
			// the earlier entries unpacked.
			zipFile.close();
		}
	}
}
