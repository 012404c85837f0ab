/*
 * Holds a page of review items with download and thumbnail URLs, num and allSize, and keeps the
 * items list by reference. If dispatched, main screens get only onDeviceEvent(device), so the
 * other fields matter only to code that reads the event directly.
 */
package dvrkit.core.app.event;

import com.zallalor.coredvr.ReviewItem;
import dvr.core.device.DvrDevice;
import java.util.List;

public final class ReviewListEvent {
	public final DvrDevice device;
	public final int num;
	public final String downloadUrl;
	public final String thumbUrl;
	public final int allSize;
	public final List<ReviewItem> items;

	public ReviewListEvent(DvrDevice device, int num, String downloadUrl, String thumbUrl, int allSize, List<ReviewItem> items) {
		this.device = device;
		this.num = num;
		this.downloadUrl = downloadUrl;
		this.thumbUrl = thumbUrl;
		this.allSize = allSize;
		this.items = items;
	}
}
