/*
 * Orders warnings by priority inside a 2 s window, and each acceptance starts the window again.
 * While the window is open, a current level of 0 refuses everything, 1 yields only to 0, and 2
 * yields to 0 and 1. Level 3 yields to 0, 1, 2 and 4, and level 4 yields to 0, 1 and 2. Once 2 s
 * have passed, any level is accepted.
 */
package com.ellaza.hamster.core;

/**
 * 警告节流
 */
class WarningThrottle {
	
	private static final int WINDOW_MS = 2000;
	
	public static WarningThrottle getInstance() {
		return WarningThrottleHolder.INSTANCE;
	}
	
	private long lastUpdateMillis; // 上次更新的时间
	private int level;
	
	boolean requestLevel(int level) {
		boolean accept = false;
		// The first call passes because lastUpdateMillis starts at 0. Example: level 2 at 0 ms, 1
		// at 500 accepted, 0 at 1000 accepted, 1 at 1500 refused, 1 at 3000 accepted.
		if (System.currentTimeMillis() - this.lastUpdateMillis >= WINDOW_MS) {
			this.level = level;
			lastUpdateMillis = System.currentTimeMillis();
			accept = true;
		} else {
			// Within the window, a repeat of the current level is refused, and a current level
			// outside 0 to 4 refuses everything.
			switch (this.level) {
			case 0: { // 前车碰撞
				accept = false;
				break;
			}
			case 1: { // 碰撞时间
				if (level == 0) {
					this.level = level;
					lastUpdateMillis = System.currentTimeMillis();
					accept = true;
				}
				break;
			}
			case 2: { // 车道偏离
				if (level == 0 || level == 1) {
					this.level = level;
					lastUpdateMillis = System.currentTimeMillis();
					accept = true;
				}
				break;
			}
			case 3: {
				if (level == 0 || level == 2 || level == 4 || level == 1) {
					this.level = level;
					lastUpdateMillis = System.currentTimeMillis();
					accept = true;
				}
				break;
			}
			case 4: {
				if (level == 0 || level == 2 || level == 1) {
					this.level = level;
					lastUpdateMillis = System.currentTimeMillis();
					accept = true;
				}
				break;
			}
			default: {
				break;
			}
			}
		}
		return accept;
	}
}
