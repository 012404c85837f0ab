/*
 * Names, as one nested interface, every event a dash-cam reports back; the private constructor
 * keeps the class a bare namespace. An implementation must supply all the callbacks, since none
 * has a default. Each takes the device it is about as its first argument, so one listener can
 * serve several devices. The callbacks fall into groups for connection state, recording and media
 * transfer, playback and history review, firmware upgrade, and shared frame buffers.
 */
package dvr.core.device;

import android.os.ParcelFileDescriptor;

import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.util.List;

/**
 * What a dash-cam reports to the process that drives it (DvrService in ":dvr").
 */
public final class DvrEvents {
    private DvrEvents() {
    }

    public interface DeviceEventListener {
        //region connection
        void onCommandResult(DvrDevice device);
        void onInitialized(DvrDevice device);
        void onStateChanged(DvrDevice device);
        /**
         * Settings and status come as objects beside the device, so a listener need not read them
         * back through its getters.
         */
        void onSettings(DvrDevice device, DvrSettings s);
        void onStatus(DvrDevice device, DvrStatus status);
        void onSized(DvrDevice device, int originWidth, int originHeight);
        void onException(DvrDevice device);
        void onBroken(DvrDevice device, String path);
        void onFirmwareVersion(DvrDevice device, String message);
        void onFirmwareEdition(DvrDevice device, String message);
        void onGSensorStatus(DvrDevice device, float x, float y, float z);
        /**
         * Two overloads for answers with no event of their own; the second also carries the
         * answer's bytes.
         */
        void onCmdAny(DvrDevice device, DvrCommand command);
        void onCmdAny(DvrDevice device, DvrCommand command, byte[] data);
        //endregion

        //region recording and media
        void onDvrRecording(DvrDevice device, int on, int timeout);
        void onCaptureMjpegCompletion(DvrDevice device, String path);
        void onCaptureVideoCompletion(DvrDevice device, String path);
        void onMediaList(DvrDevice device, int duration, List<MediaItem> items);
        void onDownloadFilePrepared(DvrDevice device, String path);
        /**
         * Progress as two counts, so a percentage is 100 * size / total, e.g. 250 of 1000 gives
         * 25; a listener dividing must allow for a total of 0.
         */
        void onDownloadFileProgress(DvrDevice device, int size, int total);
        void onDownloadFileCompletion(DvrDevice device, String path);
        void onDownloadFileError(DvrDevice device, String path);
        void onDownloadThumbnailPrepared(DvrDevice device, String name);
        void onDownloadThumbnailCompletion(DvrDevice device, String path);
        void onDownloadThumbnailError(DvrDevice device, String path);
        void onFormatTFPrepared(DvrDevice device);
        void onFormatTFCompletion(DvrDevice device);
        //endregion

        //region playback
        void onLoadPlaybackPrepared(DvrDevice device, int ret);
        void onLoadPlaybackError(DvrDevice device, int ret);
        void onLoadPlaybackExit(DvrDevice device, int ret);
        void onPlaybackStarted(DvrDevice device);
        void onPlaybackPlaying(DvrDevice device, int status, int result);
        void onPlaybackPaused(DvrDevice device);
        void onPlaybackStopped(DvrDevice device);
        void onReviewHistoryBegin(DvrDevice device, int dateMask, String source, String pos, int since);
        /**
         * Shares dateMask, source, pos and since with the begin event, so a listener can pair a
         * list with the begin that opened it.
         */
        void onReviewHistoryList(DvrDevice device, int dateMask, String source, String pos, int since, List<ReviewItem> dates);
        void onReviewPosition(DvrDevice device, int status, long time, ReviewItem item);
        //endregion

        //region firmware upgrade
        void onUpgradeReady(DvrDevice device);
        /**
         * Counted like download progress: 100 * size / total gives the percentage uploaded.
         */
        void onUpgradeUpload(DvrDevice device, int size, int total);
        void onUpgradeExecute(DvrDevice device);
        void onUpgradeError(DvrDevice device, int error, String path);
        //endregion

        //region shared frames
        void onShareSrcOpened(DvrDevice device, ParcelFileDescriptor fd, int len, int count, int width, int height, int fps);
        void onShareSrcUpdated(DvrDevice device);
        void onShareSrcClosed(DvrDevice device);
        /**
         * The YUV stream has the same opened, updated and closed events as the source stream
         * above.
         */
        void onShareYUVOpened(DvrDevice device, ParcelFileDescriptor fd, int len, int count, int width, int height, int fps);
        void onShareYUVUpdated(DvrDevice device);
        void onShareYUVClosed(DvrDevice device);
        //endregion
    }
}
