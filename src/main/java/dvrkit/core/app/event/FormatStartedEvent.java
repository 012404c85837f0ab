/*
 * Dispatch turns it into onFormatStart(device) on every main screen.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class FormatStartedEvent {
	public final DvrDevice device;

	public FormatStartedEvent(DvrDevice device) {
		this.device = device;
	}
}
