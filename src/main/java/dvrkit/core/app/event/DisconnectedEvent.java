/*
 * Dispatch resets the remembered camera position, then calls onDvrDisconnected and onDisconnected.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class DisconnectedEvent {
	public final DvrDevice device;

	public DisconnectedEvent(DvrDevice device) {
		this.device = device;
	}
}
