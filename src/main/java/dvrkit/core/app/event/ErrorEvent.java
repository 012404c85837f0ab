/*
 * Both error and errorMsg are ints; dispatch hands main screens only onDeviceEvent(device) and
 * passes on neither code.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class ErrorEvent {
	public final DvrDevice device;
	public final int error;
	public final int errorMsg;

	public ErrorEvent(DvrDevice device, int error, int errorMsg) {
		this.device = device;
		this.error = error;
		this.errorMsg = errorMsg;
	}
}
