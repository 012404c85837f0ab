/*
 * Carries only the device; dispatch gives main screens onDeviceEvent(device) for it.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class RecordStartedEvent {
	public final DvrDevice device;

	public RecordStartedEvent(DvrDevice device) {
		this.device = device;
	}
}
