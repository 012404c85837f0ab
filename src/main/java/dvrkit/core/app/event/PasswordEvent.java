/*
 * Pairs a device with a psk string; dispatch gives main screens only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class PasswordEvent {
	public final DvrDevice device;
	public final String psk;

	public PasswordEvent(DvrDevice device, String psk) {
		this.device = device;
		this.psk = psk;
	}
}
