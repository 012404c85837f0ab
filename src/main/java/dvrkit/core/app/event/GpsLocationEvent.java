/*
 * Holds latitude, longitude and altitude as floats, in the order the constructor takes them.
 * Dispatch gives main screens only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

public final class GpsLocationEvent {
	public final DvrDevice device;
	public final float lat;
	public final float lng;
	public final float alt;

	public GpsLocationEvent(DvrDevice device, float lat, float lng, float alt) {
		this.device = device;
		this.lat = lat;
		this.lng = lng;
		this.alt = alt;
	}
}
