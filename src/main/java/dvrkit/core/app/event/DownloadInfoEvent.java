/*
 * Holds download and thumbnail URLs with an index and a count. If dispatched, main screens get
 * only onDeviceEvent(device), looked up by reflection, so the public device field must keep its
 * name.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class DownloadInfoEvent {
	public final DvrDevice device;
	public final int index;
	public final String downloadUrl;
	public final String thumbUrl;
	public final int count;

	public DownloadInfoEvent(DvrDevice device, int index, String downloadUrl, String thumbUrl, int count) {
		this.device = device;
		this.index = index;
		this.downloadUrl = downloadUrl;
		this.thumbUrl = thumbUrl;
		this.count = count;
	}
}
