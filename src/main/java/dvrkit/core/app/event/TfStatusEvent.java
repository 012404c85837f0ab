/*
 * Holds a card status int; dispatch gives main screens only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class TfStatusEvent {
	public final DvrDevice device;
	public final int status;

	public TfStatusEvent(DvrDevice device, int status) {
		this.device = device;
		this.status = status;
	}
}
