/*
 * A device with an event text; dispatch passes main screens only onDeviceEvent(device), not the
 * text.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class DeviceMessageEvent {
	public final DvrDevice device;
	public final String event;

	public DeviceMessageEvent(DvrDevice device, String event) {
		this.device = device;
		this.event = event;
	}
}
