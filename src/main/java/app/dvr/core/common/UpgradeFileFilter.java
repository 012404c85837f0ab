/*
 * A single shared, stateless filter for listing a folder. It accepts regular files whose name ends
 * in ".apk" and refuses folders and every other name.
 */
package app.dvr.core.common;

import java.io.File;
import java.io.FileFilter;

/**
 * Downloaded upgrades: the *.apk files of the apk folder, not the *.tmp of a download under way.
 */
public final class UpgradeFileFilter implements FileFilter {
    public static final UpgradeFileFilter INSTANCE = new UpgradeFileFilter();

    private UpgradeFileFilter() {
    }

    @Override
    public boolean accept(File file) {
        // The match is case-sensitive, so "x.APK" is refused.
        return file.isFile() && file.getName().endsWith(".apk");
    }
}
