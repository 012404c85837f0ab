/*
 * Patches through jbsdiff with both inputs held in memory; any failure deletes the partial output
 * file.
 */
package com.zallalor.libs;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the native bspatch library (libbs.so): hands on to the Java bspatch of
 * io.sigpipe:jbsdiff.
 */
public final class BS {

    private BS() {
    }

    /**
     * Writes newPath from oldPath and the bsdiff patch at patchPath; false when the patch does not
     * apply.
     */
    public static boolean a(String oldPath, String newPath, String patchPath) {
        try {
            byte[] old = Files.readAllBytes(new File(oldPath).toPath());
            byte[] patch = Files.readAllBytes(new File(patchPath).toPath());
            try (OutputStream out = new FileOutputStream(newPath)) {
                Patch.patch(old, patch, out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            new File(newPath).delete();
            return false;
        }
    }
}
