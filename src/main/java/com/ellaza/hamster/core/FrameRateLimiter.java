/*
 * Turns a frames-per-second setting, clamped to at least 1, into a frame interval in whole
 * milliseconds.
 */
package com.ellaza.hamster.core;

class FrameRateLimiter {

	private static final float MIN_FPS = 1.0F;

	private float fps;


	FrameRateLimiter(float fps) {
		this.fps = limit(fps);
	}

	int getIntervalMillis() {
		// Rounds to the nearest millisecond: 1000 / 12 = 83.3, plus 0.5, truncates to 83; 1 fps
		// gives 1000.
		return (int) (fps == 0 ? 0 : 1000.0f / fps + 0.5);
	}

	void setFps(float fps) {
		this.fps = limit(fps);
	}

	private float limit(float fps) {
		return Math.max(FrameRateLimiter.MIN_FPS, fps);
	}
}
