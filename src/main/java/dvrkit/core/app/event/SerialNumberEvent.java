/*
 * Holds the serial number string; dispatch gives main screens only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class SerialNumberEvent {
	public final DvrDevice device;
	public final String sn;

	public SerialNumberEvent(DvrDevice device, String sn) {
		this.device = device;
		this.sn = sn;
	}
}
