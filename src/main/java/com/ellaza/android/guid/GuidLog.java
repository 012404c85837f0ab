/*
 * Thin wrapper that writes INFO messages under the tag GUID to Android's log, plus a static on/off
 * flag that callers check before calling log.
 */
package com.ellaza.android.guid;

import android.util.Log;

public final class GuidLog {

	private static boolean enabled = false;
	
	public static void log(String msg) {
		Log.println(Log.INFO, "GUID", msg);
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void setEnabled(boolean enabled) {
		GuidLog.enabled = enabled;
	}
}
