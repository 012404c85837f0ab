/*
 * Holds the single newest frame, plus one ready flag each for lane, vehicle detection and vehicle
 * tracking. With these flags each of those consumers gets every published frame at most once,
 * while PVS readers always get the current frame. The flag methods are synchronized because the
 * publisher and the detector threads are different threads.
 */
package com.ellaza.hamster.core;

class FrameBuffer {

	private Frame frame;

	private boolean laneReady = false;
	private boolean vehicleDetectReady = false;
	private boolean vehicleTrackReady = false;

	public synchronized void publishFrame(byte[] frameData) {
		// Replaces any frame that was not yet taken and re-arms all three consumers.
		frame = new Frame(this, System.currentTimeMillis(), frameData);
		vehicleDetectReady = true;
		laneReady = true;
		vehicleTrackReady = true;
	}

	synchronized Frame takeFrame(DetectorType type) {
		Frame frame = null;
		switch (type) {
		case LANE: {
			if (laneReady) {
				laneReady = false;
				frame = this.frame;
			}
			break;
		}
		case VEHICLE_T: {
			if (vehicleTrackReady) {
				vehicleTrackReady = false;
				frame = this.frame;
			}
			break;
		}
		case VEHICLE_D: {
			if (vehicleDetectReady) {
				vehicleDetectReady = false;
				frame = this.frame;
			}
			break;
		}
		case PVS: {
			// PVS has no flag, so it gets the same frame on every call; this is null before the
			// first publish.
			frame = this.frame;
			break;
		}
		default: {
			break;
		}
		}
		return frame;
	}

	/**
	 * Needs a frame to have been published, because frame is null before that; this method is not
	 * synchronized.
	 */
	public byte[] getFrameData() {
		return frame.getData();
	}
}
