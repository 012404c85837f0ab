/*
 * Pairs a device with a command. Through ActivityStack.dispatch, main screens see only
 * onDeviceEvent(device), not the command.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrCommand;
import dvr.core.device.DvrDevice;

public final class CommandEvent {
	public final DvrDevice device;
	public final DvrCommand command;

	public CommandEvent(DvrDevice device, DvrCommand command) {
		this.device = device;
		this.command = command;
	}
}
