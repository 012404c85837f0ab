/*
 * BaseActivity screens get onDownloadProgress(device, num, totalSize), and main screens also get
 * onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class ProgressEvent {
	public final DvrDevice device;
	public final int num;
	public final int totalSize;

	public ProgressEvent(DvrDevice device, int num, int totalSize) {
		this.device = device;
		this.num = num;
		this.totalSize = totalSize;
	}
}
