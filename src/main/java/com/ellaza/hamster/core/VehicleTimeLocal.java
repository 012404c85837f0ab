/*
 * Per-thread frame start time that defaults to the current time when read before any set.
 */
package com.ellaza.hamster.core;

class VehicleTimeLocal extends ThreadLocal<Long> {

	final VehicleTrackingThread owner;

	VehicleTimeLocal(VehicleTrackingThread owner) {
		this.owner = owner;
	}

	@Override
	protected Long initialValue() {
		return System.currentTimeMillis();
	}
}
