/*
 * Pairs an IP string with its device; dispatch gives main screens only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class IpAddressEvent {
	public final DvrDevice device;
	public final String ip;

	public IpAddressEvent(DvrDevice device, String ip) {
		this.device = device;
		this.ip = ip;
	}
}
