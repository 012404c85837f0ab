/*
 * Carries only the device; dispatch turns it into onDeviceEvent(device) on main screens.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class SosEvent {
	public final DvrDevice device;

	public SosEvent(DvrDevice device) {
		this.device = device;
	}
}
