/*
 * Process-wide owner of the native vehicle tracker. The first update builds and initializes the
 * tracker at 1280x720, creates the tracking thread with a result interceptor, queues its first
 * token and starts it as a daemon. Every update then pushes detections together with the current
 * frame data. Speed changes are stored and also forwarded to the tracker once it exists.
 */
package com.ellaza.hamster.core;

import com.ellaza.hamster.jni.VehicleTracking;

class VehicleTrackingManager {

	public static VehicleTrackingManager getInstance() {
		return VehicleTrackingManagerHolder.INSTANCE;
	}

	public float speed;

	private VehicleTracking tracking;
	private VehicleTrackingThread trackingThread;
	private boolean started;

	/**
	 * Synchronized, so concurrent first calls build only one tracker and one thread.
	 */
	synchronized void update(int[] nv) {
		if (!started) {
			tracking = new VehicleTracking(1280, 720);
			tracking.init(AdasCore.getInstance()
				.getInitParam(), AdasCore
				.getInstance().getContext().getFilesDir().getAbsolutePath(), 0);
			tracking.setMaxTrackCount(4);
			tracking.setMaxLostCount(4);
			tracking.setSpeed(speed);
			trackingThread = new VehicleTrackingThread("VehicleTrackingTask",
				tracking, AdasCore.getInstance().getFrameBuffer());
			trackingThread.setName("VehicleTrackingTask" + 0);
			trackingThread.setInterceptor(new VehicleResultInterceptor(
				VehicleTrackingManager.this));
			// Queues the first token before start, so the thread's first take returns at once.
			trackingThread.resumeThread();
			trackingThread.setDaemon(true);
			trackingThread.start();
		}
		// Needs a frame already published in the FrameBuffer, because getFrameData reads its
		// current frame.
		pushDetections(nv);
		started = true;
	}
	public void feed(int[] nv) {
		// Before the first update there is no tracker, and the data is dropped.
		if(tracking != null) {
			tracking.feed(nv);
		}
	}

	void stop() {
		if (tracking != null) {
			tracking.stop();
		}
	}

	void setSpeed(float speed) {
		this.speed = speed;
		if (tracking != null) {
			tracking.setSpeed(speed);
		}
	}

	public VehicleTrackingThread getThread() {
		return trackingThread;
	}

	private void pushDetections(int[] nv) {
		tracking
			.update(nv, AdasCore.getInstance().getFrameBuffer()
				.getFrameData());
	}

}
