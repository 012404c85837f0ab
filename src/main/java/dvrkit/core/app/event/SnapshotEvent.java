/*
 * Carries only the device; main screens receive it as onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class SnapshotEvent {
	public final DvrDevice device;

	public SnapshotEvent(DvrDevice device) {
		this.device = device;
	}
}
