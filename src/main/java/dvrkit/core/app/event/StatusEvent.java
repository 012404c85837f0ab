/*
 * Dispatch drops a null status entirely and raises onChannelChanged when the position differs from
 * the last one known.
 */
package dvrkit.core.app.event;

import com.zallalor.coredvr.DvrStatus;
import dvr.core.device.DvrDevice;

public final class StatusEvent {
	public final DvrDevice device;
	public final DvrStatus status;

	public StatusEvent(DvrDevice device, DvrStatus status) {
		this.device = device;
		this.status = status;
	}
}
