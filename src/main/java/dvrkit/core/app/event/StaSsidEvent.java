/*
 * Pairs an ssid string with its device; main screens get only onDeviceEvent(device) from dispatch.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class StaSsidEvent {
	public final DvrDevice device;
	public final String ssid;

	public StaSsidEvent(DvrDevice device, String ssid) {
		this.device = device;
		this.ssid = ssid;
	}
}
