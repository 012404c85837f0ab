/*
 * ActivityStack ignores its device and reports ProxyService.adasState through onAdasStateChanged
 * instead.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class AdasVerifiedEvent {
	public final DvrDevice device;

	public AdasVerifiedEvent(DvrDevice device) {
		this.device = device;
	}
}
