/*
 * Main screens receive it as onDvrRefresh(device), the same hook as LinkEvent REFRESH.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class RebootedEvent {
	public final DvrDevice device;

	public RebootedEvent(DvrDevice device) {
		this.device = device;
	}
}
