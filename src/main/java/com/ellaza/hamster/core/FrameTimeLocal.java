/*
 * Per-thread start-time holder; its helpers return the current time, but values come only from
 * set.
 */
package com.ellaza.hamster.core;

class FrameTimeLocal extends ThreadLocal<Long> {

	final DetectorThread owner;

	FrameTimeLocal(DetectorThread owner) {
		super();
		this.owner = owner;
	}

	protected Long timeValue() {
		return currentTime();
	}

	protected Long currentTime() {
		return System.currentTimeMillis();
	}
}
