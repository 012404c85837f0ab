/*
 * A TimerTask the tracking thread arms while the own car stands. The first distance to the front
 * vehicle is the baseline; a gain of START_DISTANCE fires warning 3 and ends the task.
 */
package com.ellaza.hamster.core;

import com.ellaza.hamster.bean.Vehicle;

import java.util.TimerTask;

/**
 * 前车起步检测: while the own car stands, a front vehicle pulling away raises warning 3. The task
 * ends, and lets the tracking thread arm a new one, once it warned or the car moved.
 */
class FvsCheckTask extends TimerTask {

	/** metres the front vehicle must have pulled away */
	private static final float START_DISTANCE = 1.5F;

	final VehicleTrackingThread owner;
	private float startDistance = -1;

	FvsCheckTask(VehicleTrackingThread owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Vehicle front = owner.nearestVehicle;
		if (AdasCore.getInstance().getSpeed() > 1.0F) {
			rearm();
			return;
		}
		// Without a usable front vehicle this run is skipped; the task keeps waiting rather than
		// ending.
		if (front == null || !front.isFront() || !front.available()) {
			return;
		}
		// For example, a baseline of 4.0 m and a later reading of 5.5 m reach the 1.5 m needed.
		if (startDistance < 0) {
			startDistance = front.getDistance();
		} else if (front.getDistance() - startDistance >= START_DISTANCE) {
			if (WarningThrottle.getInstance().requestLevel(3)
				&& !AdasCore.getInstance().isPaused()
				&& AdasCore.getInstance().getAdasConfig().isFvsEnable()) {
				AdasCore.getInstance().getCallback().onWarning(3);
			}
			rearm();
		}
	}

	private void rearm() {
		cancel();
		owner.fvsTimer.cancel();
		owner.fvsScheduled = false;
	}
}
