/*
 * Pairs a status int with its device; dispatch gives main screens onDeviceEvent(device) only.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class RecordStatusEvent {
	public final DvrDevice device;
	public final int status;

	public RecordStatusEvent(DvrDevice device, int status) {
		this.device = device;
		this.status = status;
	}
}
