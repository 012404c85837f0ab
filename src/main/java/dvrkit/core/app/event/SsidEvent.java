/*
 * Pairs an SSID string with its device; dispatch gives main screens onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class SsidEvent {
	public final DvrDevice device;
	public final String ssid;

	public SsidEvent(DvrDevice device, String ssid) {
		this.device = device;
		this.ssid = ssid;
	}
}
