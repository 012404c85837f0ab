/*
 * A TimerTask the tracking thread arms while the own car stands close behind a vehicle. Each run
 * reads owner.nearestVehicle; the first qualifying run keeps that distance as the baseline.
 */
package com.ellaza.hamster.core;

import com.ellaza.hamster.bean.Vehicle;

import java.util.TimerTask;

/**
 * 车辆滑行检测: standing close behind a standing vehicle, a gap that shrinks while the own speed
 * stays 0 means the own car rolls, and raises warning 4. The task ends, and lets the tracking thread
 * arm a new one, once it warned, the car drove off or the front vehicle left.
 */
class FrontVehicleCheckTask extends TimerTask {

	/** metres the gap must have shrunk */
	private static final float ROLL_DISTANCE = 0.5F;

	final VehicleTrackingThread owner;
	private float startDistance = -1;

	FrontVehicleCheckTask(VehicleTrackingThread owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Vehicle front = owner.nearestVehicle;
		// Moving, no front vehicle, a vehicle that isn't ahead, or a gap over 8 m each end the
		// check at once.
		if (AdasCore.getInstance().getSpeed() != 0 || front == null || !front.isFront()
			|| front.getDistance() > 8.0F) {
			rearm();
			return;
		}
		// The first qualifying run only records the baseline; later runs compare against it. For
		// example, 6.0 m then 5.5 m is a 0.5 m shrink and warns.
		if (startDistance < 0) {
			startDistance = front.getDistance();
		} else if (startDistance - front.getDistance() >= ROLL_DISTANCE) {
			if (WarningThrottle.getInstance().requestLevel(4)
				&& !AdasCore.getInstance().isPaused()
				&& AdasCore.getInstance().getAdasConfig().isVbEnable()) {
				AdasCore.getInstance().getCallback().onWarning(4);
			}
			rearm();
		}
	}

	private void rearm() {
		cancel();
		// This cancels the whole Timer, and a cancelled Timer takes no more schedules, so the
		// owner must create a new Timer before it arms the next task.
		owner.frontTimer.cancel();
		owner.frontScheduled = false;
	}
}
