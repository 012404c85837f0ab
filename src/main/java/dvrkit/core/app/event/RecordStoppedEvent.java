/*
 * Carries only the device; main screens see it as onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class RecordStoppedEvent {
	public final DvrDevice device;

	public RecordStoppedEvent(DvrDevice device) {
		this.device = device;
	}
}
