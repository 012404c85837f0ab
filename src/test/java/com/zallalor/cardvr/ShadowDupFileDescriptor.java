/*
 * Replaces ParcelFileDescriptor.dup so that the duplicate is a new read-write open of the same
 * file, reached through the Linux /proc/self/fd link of the original descriptor's number.
 */
package com.zallalor.cardvr;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's dup: the new descriptor reaches the same file (shared memory included), where
 * Robolectric's dup hands a copy of the content as it was.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDupFileDescriptor extends ShadowParcelFileDescriptor {
	@Implementation
	protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
		// The int held in FileDescriptor's private fd field, read by reflection.
		int n = ReflectionHelpers.getField(fd, "fd");
		return ParcelFileDescriptor.open(new File("/proc/self/fd/" + n), ParcelFileDescriptor.MODE_READ_WRITE);
	}
}
