/*
 * Holds a host IP string; main screens receive it from dispatch only as onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class HostAddressEvent {
	public final DvrDevice device;
	public final String ip;

	public HostAddressEvent(DvrDevice device, String ip) {
		this.device = device;
		this.ip = ip;
	}
}
