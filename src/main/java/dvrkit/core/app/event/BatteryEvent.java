/*
 * Holds the battery level and status as raw ints. Dispatch gives main screens only
 * onDeviceEvent(device), so neither number is read there.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class BatteryEvent {
	public final DvrDevice device;
	public final int battery;
	public final int status;

	public BatteryEvent(DvrDevice device, int battery, int status) {
		this.device = device;
		this.battery = battery;
		this.status = status;
	}
}
