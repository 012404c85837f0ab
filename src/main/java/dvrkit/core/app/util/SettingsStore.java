/*
 * Static helpers read and write booleans and ints in one private SharedPreferences file, which is
 * opened from the given Context on every call. Writes go through apply(), so the next get sees the
 * new value at once while the disk write finishes in the background.
 */
package dvrkit.core.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in the preferences file dvr_app_shared.
 */
public final class SettingsStore {
	// ===== field ======================================================
	public static final String NAME = "dvr_app_shared";

	// ===== api ========================================================
	public static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return get(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		get(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		return get(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		get(context).edit().putInt(key, value).apply();
	}
}
