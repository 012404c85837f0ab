/*
 * Gives another process access to a MemoryFile by duplicating the descriptor behind it, which is
 * found by reflection.
 */
package app.core.util;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;

/**
 * Hands a MemoryFile to another process.
 */
public final class MemoryFileUtils {

    private MemoryFileUtils() {
    }

    /**
     * A new descriptor of the file's shared memory (a dup: the receiver owns and closes it), or
     * null when the memory is closed. getFileDescriptor is hidden from apps, hence the reflection.
     */
    public static ParcelFileDescriptor toDescriptor(MemoryFile memoryFile) {
        try {
            Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            method.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) method.invoke(memoryFile);
            // The dup leaves the original descriptor with the MemoryFile, so closing the returned
            // one does not close the memory.
            return fd != null ? ParcelFileDescriptor.dup(fd) : null;
        } catch (Exception e) {
            // Any reflection or dup failure, such as a missing method, ends in null, the same as
            // closed memory.
            e.printStackTrace();
            return null;
        }
    }
}
