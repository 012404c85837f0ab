/*
 * Dispatch turns it into onFormatFinished(device) on every main screen.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class FormatFinishedEvent {
	public final DvrDevice device;

	public FormatFinishedEvent(DvrDevice device) {
		this.device = device;
	}
}
