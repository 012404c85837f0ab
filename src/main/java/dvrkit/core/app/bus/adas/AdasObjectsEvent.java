/*
 * Keeps the caller's list reference as is, without copying. It has no device field, so
 * ActivityStack's onDeviceEvent fallback would skip it.
 */
package dvrkit.core.app.bus.adas;

import com.ellaza.hamster.bean.Vehicle;

import java.util.List;

/**
 * The vehicles of one frame from the ADAS engine (posted on the EventBus by MainService).
 */
public final class AdasObjectsEvent {
	public final List<Vehicle> vehicles;

	public AdasObjectsEvent(List<Vehicle> vehicles) {
		this.vehicles = vehicles;
	}
}
