/*
 * Holds one review item with its index and a long time. If dispatched, main screens get only
 * onDeviceEvent(device), found through the public device field.
 */
package dvrkit.core.app.event;

import com.zallalor.coredvr.ReviewItem;
import dvr.core.device.DvrDevice;

public final class ReviewItemEvent {
	public final DvrDevice device;
	public final int index;
	public final long time;
	public final ReviewItem item;

	public ReviewItemEvent(DvrDevice device, int index, long time, ReviewItem item) {
		this.device = device;
		this.index = index;
		this.time = time;
		this.item = item;
	}
}
