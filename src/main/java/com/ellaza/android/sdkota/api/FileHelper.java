/*
 * Two steps of installing a pack: parsing its filesystem_config.txt into FileInfo entries, and
 * moving each listed file into its version's directory.
 */
package com.ellaza.android.sdkota.api;

import com.ellaza.android.sdkota.model.FileInfo;
import com.ellaza.android.sdkota.model.FileSystemConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class FileHelper {

	private FileHelper() {
	}

	/**
	 * Reads a pack's filesystem_config.txt: one file a line, its name and its type (DEX or SO)
	 * separated by blanks. Null when the file can't be read or names an unknown type.
	 */
	public static FileSystemConfig readFileSystemConfig(String path) {
		List<FileInfo> infos = new ArrayList<FileInfo>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line is trimmed and split on runs of whitespace. A line without exactly
					// two words, such as a blank one, is skipped, while "core.jar DEX" gives the
					// name core.jar and the type DEX.
					String[] parts = line.trim().split("\\s+");
					if (parts.length == 2) {
						// valueOf is case-sensitive and throws on an unknown word, which makes the
						// whole config null, not just that line.
						infos.add(new FileInfo(parts[0], FileInfo.FileType.valueOf(parts[1])));
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			DexLog.log("FileHelper", "readFileSystemConfig " + path + " err=" + e);
			return null;
		}
		return new FileSystemConfig(infos);
	}

	/**
	 * Moves a file to dir/name, replacing what is there; copies when it can't be renamed.
	 */
	public static boolean moveFile(String src, String dir, String name) {
		File from = new File(src);
		File to = new File(dir, name);
		new File(dir).mkdirs();
		// The target is deleted first because File.renameTo may not replace an existing file.
		to.delete();
		// A rename can fail, for example across file systems. The copy then runs, and deleting the
		// source gives the method's result.
		if (from.renameTo(to)) {
			return true;
		}
		try {
			InputStream is = new FileInputStream(from);
			OutputStream os = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			is.close();
			os.close();
			return from.delete();
		} catch (Exception e) {
			DexLog.log("FileHelper", "moveFile " + src + " err=" + e);
			return false;
		}
	}
}
