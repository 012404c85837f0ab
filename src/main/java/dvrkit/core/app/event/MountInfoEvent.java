/*
 * Holds the mount state and a count as ints; dispatch hands main screens only
 * onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class MountInfoEvent {
	public final DvrDevice device;
	public final int mount;
	public final int times;

	public MountInfoEvent(DvrDevice device, int mount, int times) {
		this.device = device;
		this.mount = mount;
		this.times = times;
	}
}
