/*
 * Pairs a send_flag string with its device; dispatch gives main screens only
 * onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class SendFlagEvent {
	public final DvrDevice device;
	public final String send_flag;

	public SendFlagEvent(DvrDevice device, String send_flag) {
		this.device = device;
		this.send_flag = send_flag;
	}
}
