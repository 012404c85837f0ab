/*
 * Holds a user id and its level as ints; dispatch gives main screens only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class UserLevelEvent {
	public final DvrDevice device;
	public final int userId;
	public final int level;

	public UserLevelEvent(DvrDevice device, int userId, int level) {
		this.device = device;
		this.userId = userId;
		this.level = level;
	}
}
