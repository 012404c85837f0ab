/*
 * Carries a command with its raw reply bytes, kept by reference. If dispatched, main screens get
 * only onDeviceEvent(device), found by reflection on the public device field.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrCommand;
import dvr.core.device.DvrDevice;

public final class CommandDataEvent {
	public final DvrDevice device;
	public final DvrCommand command;
	public final byte[] buffer;

	public CommandDataEvent(DvrDevice device, DvrCommand command, byte[] buffer) {
		this.device = device;
		this.command = command;
		this.buffer = buffer;
	}
}
