/*
 * Carries only the device; dispatch gives main screens onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class TfMountedEvent {
	public final DvrDevice device;

	public TfMountedEvent(DvrDevice device) {
		this.device = device;
	}
}
