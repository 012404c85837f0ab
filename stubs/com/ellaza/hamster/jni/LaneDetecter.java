/*
 * Stand-in for the native ADAS library com.ellaza.hamster.jni (a .so that can't be had here):
 * plain Java that computes its answers from the frame's pixels.
 */
package com.ellaza.hamster.jni;

import android.graphics.Point;

import com.ellaza.hamster.bean.Lane;

/**
 * Finds the bright lane markings nearest to the image centre on a near and a far row of the lower
 * half. A line whose near point comes within DEPARTURE_MARGIN of the centre is being crossed.
 */
public class LaneDetecter extends NativeDetector {

	private static final int NEAR_ROW = 680;
	private static final int FAR_ROW = 480;
	private static final int BRIGHT = 200;
	private static final int DEPARTURE_MARGIN = 120;

	@Override
	public Object process(byte[] data) {
		int[] near = markings(data, NEAR_ROW);
		int[] far = markings(data, FAR_ROW);
		Point[] left = new Point[0];
		Point[] right = new Point[0];
		if (near[0] >= 0 && far[0] >= 0) {
			left = new Point[]{new Point(near[0], NEAR_ROW), new Point(far[0], FAR_ROW)};
		}
		if (near[1] >= 0 && far[1] >= 0) {
			right = new Point[]{new Point(near[1], NEAR_ROW), new Point(far[1], FAR_ROW)};
		}
		int state = 0;
		if (left.length > 0 && right.length > 0) {
			if (WIDTH / 2 - near[0] < DEPARTURE_MARGIN) {
				state = 1;
			} else if (near[1] - WIDTH / 2 < DEPARTURE_MARGIN) {
				state = 2;
			}
		}
		return new Lane(left, right, state);
	}

	/**
	 * Centres of the bright runs nearest to the image centre on each side of it, -1 where none.
	 */
	private static int[] markings(byte[] data, int row) {
		int[] found = {-1, -1};
		int runStart = -1;
		for (int x = 0; x <= WIDTH; x++) {
			boolean bright = x < WIDTH && luma(data, x, row) >= BRIGHT;
			if (bright && runStart < 0) {
				runStart = x;
			} else if (!bright && runStart >= 0) {
				int centre = (runStart + x - 1) / 2;
				if (centre < WIDTH / 2) {
					found[0] = centre;
				} else if (found[1] < 0) {
					found[1] = centre;
				}
				runStart = -1;
			}
		}
		return found;
	}
}
