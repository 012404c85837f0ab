/*
 * Carries only the device; main screens see it through onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class TfUnmountedEvent {
	public final DvrDevice device;

	public TfUnmountedEvent(DvrDevice device) {
		this.device = device;
	}
}
