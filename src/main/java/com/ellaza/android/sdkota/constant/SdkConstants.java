/*
 * Holds the directory name that PathHelper places under the app's files directory.
 */
package com.ellaza.android.sdkota.constant;

public final class SdkConstants {

	/** Names the directory under the app's files dir that holds every plugin. */
	public static final String SDK_NAME = "sdkota";

	private SdkConstants() {
	}
}
