/*
 * Forwards tracked vehicle lists to the core callback as result type 0. It sends null instead
 * while the core is paused or the manager's speed is below the high-speed threshold, and it
 * returns the list unchanged.
 */
package com.ellaza.hamster.core;

import java.util.List;

class VehicleResultInterceptor implements ResultInterceptor {
	
	final VehicleTrackingManager owner;

	VehicleResultInterceptor(VehicleTrackingManager owner) {
		this.owner = owner;
	}

	@Override
	public Object intercept(Object value) {
		// A value that is not a List throws ClassCastException here.
		return dispatchResult((List) value);
	}

	public List dispatchResult(List vehicles) {
		if (!AdasCore.getInstance().isPaused()
			&& !(owner.speed < AdasCore
				.getHighSpeedThreshold())) {
			AdasCore.getInstance()
				.getCallback()
				.onResult(0,
					vehicles);
		} else {
			AdasCore.getInstance()
				.getCallback()
				.onResult(0,
					null);
		}
		return vehicles;
	}
}
