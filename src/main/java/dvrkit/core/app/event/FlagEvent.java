/*
 * Pairs a device with a flag string; dispatch gives main screens only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class FlagEvent {
	public final DvrDevice device;
	public final String flag;

	public FlagEvent(DvrDevice device, String flag) {
		this.device = device;
		this.flag = flag;
	}
}
