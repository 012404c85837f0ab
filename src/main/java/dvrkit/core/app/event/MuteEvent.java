/*
 * Holds a mute value as an int; dispatch gives main screens onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class MuteEvent {
	public final DvrDevice device;
	public final int mute;

	public MuteEvent(DvrDevice device, int mute) {
		this.device = device;
		this.mute = mute;
	}
}
