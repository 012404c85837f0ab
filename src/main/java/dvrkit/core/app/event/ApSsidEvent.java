/*
 * Pairs a device with an SSID string; dispatch gives main screens only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class ApSsidEvent {
	public final DvrDevice device;
	public final String ssid;

	public ApSsidEvent(DvrDevice device, String ssid) {
		this.device = device;
		this.ssid = ssid;
	}
}
