/*
 * Stand-in for the native ADAS library com.ellaza.hamster.jni (a .so that can't be had here):
 * plain Java that computes its answers from the frame's pixels.
 */
package com.ellaza.hamster.jni;

import java.util.ArrayDeque;

/**
 * Finds dark boxes: connected dark cells of an 8-pixel grid. Returns x, y, width, height for each,
 * one after the other; a region wider or taller than half the frame is background, not a vehicle.
 */
public class VehicleDetecter extends NativeDetector {

	private static final int CELL = 8;
	private static final int DARK = 40;

	@Override
	public Object process(byte[] data) {
		return detect(data);
	}

	static int[] detect(byte[] data) {
		int cols = WIDTH / CELL;
		int rows = HEIGHT / CELL;
		boolean[] seen = new boolean[cols * rows];
		int[] boxes = new int[0];
		for (int start = 0; start < seen.length; start++) {
			if (seen[start] || !dark(data, start, cols)) {
				continue;
			}
			int minC = cols, minR = rows, maxC = -1, maxR = -1;
			ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
			queue.add(start);
			seen[start] = true;
			while (!queue.isEmpty()) {
				int cell = queue.poll();
				int c = cell % cols, r = cell / cols;
				minC = Math.min(minC, c);
				maxC = Math.max(maxC, c);
				minR = Math.min(minR, r);
				maxR = Math.max(maxR, r);
				int[] next = {c > 0 ? cell - 1 : -1, c < cols - 1 ? cell + 1 : -1, cell - cols, cell + cols};
				for (int n : next) {
					if (n >= 0 && n < seen.length && !seen[n] && dark(data, n, cols)) {
						seen[n] = true;
						queue.add(n);
					}
				}
			}
			int w = (maxC - minC + 1) * CELL, h = (maxR - minR + 1) * CELL;
			if (w > CELL && h > CELL && w <= WIDTH / 2 && h <= HEIGHT / 2) {
				int[] grown = new int[boxes.length + 4];
				System.arraycopy(boxes, 0, grown, 0, boxes.length);
				grown[boxes.length] = minC * CELL;
				grown[boxes.length + 1] = minR * CELL;
				grown[boxes.length + 2] = w;
				grown[boxes.length + 3] = h;
				boxes = grown;
			}
		}
		return boxes;
	}

	private static boolean dark(byte[] data, int cell, int cols) {
		return luma(data, (cell % cols) * CELL + CELL / 2, (cell / cols) * CELL + CELL / 2) < DARK;
	}
}
