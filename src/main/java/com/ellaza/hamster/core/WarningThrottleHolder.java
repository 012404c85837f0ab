/*
 * Holds the single WarningThrottle, created by JVM class initialization on the first getInstance
 * call.
 */
package com.ellaza.hamster.core;

/**
 * 警告节流
 */
final class WarningThrottleHolder {
	static final WarningThrottle INSTANCE = new WarningThrottle();

	private WarningThrottleHolder() {
	}
}
