/*
 * Dispatch passes only msg to the main screens' onMessage; status and device are not forwarded
 * there.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class MessageEvent {
	public final DvrDevice device;
	public final int status;
	public final String msg;

	public MessageEvent(DvrDevice device, int status, String msg) {
		this.device = device;
		this.status = status;
		this.msg = msg;
	}
}
