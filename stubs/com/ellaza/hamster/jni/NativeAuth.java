/*
 * Stand-in for the licence check of the native ADAS library com.ellaza.hamster.jni, which asks the
 * maker's licence server: that server can't be had, so every request is refused.
 */
package com.ellaza.hamster.jni;

public final class NativeAuth {

	private NativeAuth() {
	}

	public static boolean verify(String deviceId, String secret) {
		return false;
	}

	public static String auth(String authCode) {
		return "licence server unreachable: authorization refused";
	}
}
