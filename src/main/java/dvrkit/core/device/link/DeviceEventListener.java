/*
 * Callback contract for everything the DVR service reports about a device: connection changes,
 * status and settings, recording and storage-card events, preview streams, media and review lists,
 * downloads, errors and GPS fixes. Every method takes the DvrDevice first, so one listener can
 * serve several devices. The interface keeps no state and sets no order of calls.
 */
package dvrkit.core.device.link;

import android.os.ParcelFileDescriptor;

import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import dvr.core.device.DvrCommand;
import dvr.core.device.DvrDevice;

import java.util.List;

/**
 * Device events as the main process receives them from the DVR service.
 */
public interface DeviceEventListener {
	void onDisconnected(DvrDevice device);

	void onDeviceMessage(DvrDevice device, String event);

	void onSerialNumber(DvrDevice device, String sn);

	void onFirmwareVersion(DvrDevice device, String ver);

	void onSos(DvrDevice device);

	void onBattery(DvrDevice device, int battery, int status);

	void onSubStreamClosed(DvrDevice device);

	void onPreviewStarted(DvrDevice device);

	void onConnected(DvrDevice device);

	void onMessage(DvrDevice device, int status, String msg);

	void onTfStatus(DvrDevice device, int status);

	void onRecordStatus(DvrDevice device, int status);

	void onMute(DvrDevice device, int mute);

	void onSettings(DvrDevice device, DvrSettings settings);

	void onUserLevel(DvrDevice device, int userId, int level);

	void onRecordStarted(DvrDevice device);

	void onIpAddress(DvrDevice device, String ip);

	void onSnapshot(DvrDevice device);

	void onHostAddress(DvrDevice device, String ip);

	void onSsid(DvrDevice device, String ssid);

	void onApSsid(DvrDevice device, String ssid);

	void onPassword(DvrDevice device, String psk);

	void onStaSsid(DvrDevice device, String ssid);

	void onSendFlag(DvrDevice device, String send_flag);

	void onFlag(DvrDevice device, String flag);

	void onTfUnmounted(DvrDevice device);

	/**
	 * Opening the main or sub stream hands over the stream as a ParcelFileDescriptor, together
	 * with its width, height, flag, buffer size and frame rate. Closing either stream comes
	 * through onMainStreamClosed or onSubStreamClosed, which carry no descriptor.
	 */
	void onMainStreamOpened(DvrDevice device, ParcelFileDescriptor pfd, int width, int height, int flag, int bufferSize, int fps);

	void onSubStreamOpened(DvrDevice device, ParcelFileDescriptor pfd, int width, int height, int flag, int bufferSize, int fps);

	void onPreviewStopped(DvrDevice device);

	void onStatus(DvrDevice device, DvrStatus status);

	void onCommand(DvrDevice device, DvrCommand command);

	/**
	 * Unlike onCommand, this variant carries a byte buffer alongside the command.
	 */
	void onCommandData(DvrDevice device, DvrCommand command, byte[] buffer);

	/**
	 * Review results arrive either one item at a time, with an index and a time, or as a whole
	 * list through onReviewList, with its count, URLs and total size.
	 */
	void onReviewItem(DvrDevice device, int index, long time, ReviewItem item);

	void onMediaList(DvrDevice device, int index, List<MediaItem> mediaItems);

	void onRecordStopped(DvrDevice device);

	void onFormatStarted(DvrDevice device);

	void onDownloadInfo(DvrDevice device, int index, String downloadUrl, String thumbUrl, int count);

	void onReviewList(DvrDevice device, int num, String downloadUrl, String thumbUrl, int allSize, List<ReviewItem> items);

	/**
	 * Both the error and its message arrive as ints, not as text.
	 */
	void onError(DvrDevice device, int error, int errorMsg);

	void onMainStreamClosed(DvrDevice device);

	void onProgress(DvrDevice device, int num, int totalSize);

	void onRebooted(DvrDevice device);

	void onFormatFinished(DvrDevice device);

	void onGpsLocation(DvrDevice device, float lat, float lng, float alt);

	void onTfMounted(DvrDevice device);

	void onMountInfo(DvrDevice device, int mount, int times);
}
