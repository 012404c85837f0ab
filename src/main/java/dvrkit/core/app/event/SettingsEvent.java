/*
 * Dispatch calls onSettingsChanged(device, settings) on main screens. BaseActivity screens that
 * are not main screens get nothing.
 */
package dvrkit.core.app.event;

import com.zallalor.coredvr.DvrSettings;
import dvr.core.device.DvrDevice;

public final class SettingsEvent {
	public final DvrDevice device;
	public final DvrSettings settings;

	public SettingsEvent(DvrDevice device, DvrSettings settings) {
		this.device = device;
		this.settings = settings;
	}
}
