/*
 * Stand-in for the native ADAS library com.ellaza.hamster.jni (a .so that can't be had here):
 * plain Java that computes its answers from the frame's pixels.
 */
package com.ellaza.hamster.jni;

/**
 * An engine that takes one I420 1280x720 frame and returns its result.
 */
public abstract class NativeDecoder {

	public static final int WIDTH = 1280;
	public static final int HEIGHT = 720;

	public abstract Object process(byte[] data);

	/**
	 * Luma of a pixel, 0 to 255.
	 */
	static int luma(byte[] data, int x, int y) {
		return data[y * WIDTH + x] & 0xff;
	}
}
