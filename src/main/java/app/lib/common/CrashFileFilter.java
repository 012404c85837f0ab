/*
 * One shared, stateless instance. accept is true only for regular files whose name ends in .txt,
 * so directories are skipped, and the case-sensitive match skips .TXT as well.
 */
package app.lib.common;

import java.io.File;
import java.io.FileFilter;

/**
 * Crash reports: the *.txt files of the crash folder, not its crash.json and old.json.
 */
public final class CrashFileFilter implements FileFilter {
	// ===== field ======================================================
	public static final CrashFileFilter INSTANCE = new CrashFileFilter();

	// ===== api ========================================================
	@Override
	public boolean accept(File file) {
		return file.isFile() && file.getName().endsWith(".txt");
	}
}
