/*
 * BaseActivity screens get onPlaybackList(device, index, mediaItems) with the list as received;
 * main screens get only onDeviceEvent(device).
 */
package dvrkit.core.app.event;

import com.zallalor.coredvr.MediaItem;
import dvr.core.device.DvrDevice;
import java.util.List;

public final class MediaListEvent {
	public final DvrDevice device;
	public final int index;
	public final List<MediaItem> mediaItems;

	public MediaListEvent(DvrDevice device, int index, List<MediaItem> mediaItems) {
		this.device = device;
		this.index = index;
		this.mediaItems = mediaItems;
	}
}
