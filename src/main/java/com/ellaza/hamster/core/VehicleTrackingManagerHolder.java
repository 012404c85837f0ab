/*
 * Holds the single manager, created by JVM class initialization on the first getInstance call.
 */
package com.ellaza.hamster.core;

final class VehicleTrackingManagerHolder {

	static final VehicleTrackingManager INSTANCE = new VehicleTrackingManager();

	private VehicleTrackingManagerHolder() {
	}
}
