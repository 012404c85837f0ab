/*
 * Holds a firmware version string; dispatch gives main screens just onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class FirmwareVersionEvent {
	public final DvrDevice device;
	public final String ver;

	public FirmwareVersionEvent(DvrDevice device, String ver) {
		this.device = device;
		this.ver = ver;
	}
}
