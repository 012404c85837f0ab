/*
 * Dispatch turns it into onDvrReady(device) on every main screen.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class ConnectedEvent {
	public final DvrDevice device;

	public ConnectedEvent(DvrDevice device) {
		this.device = device;
	}
}
