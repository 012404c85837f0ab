/*
 * Stateless string helpers.
 */
package app.util;

import java.io.File;

/**
 * Builds paths, file names and keys from their parts.
 */
public final class StoragePaths {

	private StoragePaths() {
	}

	/**
	 * Appends the parts in order with no separator; a null part adds the text "null".
	 */
	public static String concat(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}

	public static StringBuilder newBuilder(String start) {
		return new StringBuilder(start);
	}

	/**
	 * The ending that keys made for one position share, e.g. "_3".
	 */
	public static String keySuffix(String separator, int position) {
		return separator + position;
	}

	/**
	 * The directory path without a trailing separator, so that one can be appended.
	 */
	public static String buildPath(String dir) {
		String path = dir;
		// Strips every trailing separator but keeps a lone one: "/data/dvr//" becomes "/data/dvr",
		// and "/" stays "/".
		while (path.length() > 1 && path.endsWith(File.separator)) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
