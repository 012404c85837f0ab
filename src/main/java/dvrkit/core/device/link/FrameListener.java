/*
 * One callback hands over a raw frame with its encoding, size, stride, dimensions and timestamp.
 */
package dvrkit.core.device.link;

import dvr.core.device.DvrDevice;

/**
 * Takes the device's frames as the DVR service shares them (I420 unless encode says otherwise).
 */
public interface FrameListener {
	void onFrame(DvrDevice device, byte[] data, int encode, int size, int stride, int width, int height, long time);
}
