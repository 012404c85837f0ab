/*
 * Holds the one Lane reference as given. With no device field, ActivityStack's onDeviceEvent
 * fallback passes it over.
 */
package dvrkit.core.app.bus.adas;

import com.ellaza.hamster.bean.Lane;

/**
 * The lanes of one frame from the ADAS engine (posted on the EventBus by MainService).
 */
public final class LaneEvent {
	public final Lane lane;

	public LaneEvent(Lane lane) {
		this.lane = lane;
	}
}
