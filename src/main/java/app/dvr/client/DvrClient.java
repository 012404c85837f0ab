/*
 * Connects the main process to the dash-cam service. bind starts the connection, and
 * onServiceConnected wraps the binder and calls open. open registers the shared ServiceCallback,
 * fetches config, settings and status, and then tells deviceListener. Every later device method
 * goes through call, which needs both a session and a non-zero session id and returns a fallback
 * otherwise. ServiceCallback updates the inherited state before forwarding each event, while
 * YuvReader and the static stream handlers keep the shared frame and stream descriptors.
 */
package app.dvr.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import app.dvr.device.AudioFocusDevice;
import app.dvr.device.listener.DeviceEventListener;
import dvr.core.device.DvrDevice;
import dvrkit.core.device.link.FrameListener;

import com.zallalor.binddvr.IDvrService;
import com.zallalor.binddvr.IDvrServiceCallback;
import com.zallalor.binddvr.IShareSrcCallback;
import com.zallalor.binddvr.IShareYUVCallback;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * The dash-cam as the main process sees it: binds DvrService, opens a session on a device with
 * registerCallback and sends every DvrDevice call through IDvrService. The device's events update
 * its config, settings and status, then go on to {@link #listener}; {@link #deviceListener} is
 * told when the session is open.
 */
public class DvrClient extends DvrDevice implements ServiceConnection, AudioFocusDevice {
    /**
     * Set by bind and kept for unbind. It is still null if bind was never called, and unbind then
     * skips unbindService.
     */
    public Context context;
    /**
     * The service proxy; null before the connection, after a disconnect and after unbind.
     */
    public IDvrService session;
    /**
     * Zero means no session, and call refuses to run while it is zero. The service's
     * registerCallback answer sets it.
     */
    public int sessionId;
    public DeviceEventListener deviceListener;
    /**
     * May be null; events then go to a callback that does nothing.
     */
    public IDvrServiceCallback listener;
    /**
     * Created on demand by setFrameListener; startShareYuv sends whatever is here, even null.
     */
    public IShareYUVCallback shareYuvCallback;
    public IShareSrcCallback shareSrcCallback;
    /**
     * One instance for the client's whole life, so unregisterCallback is given the same binder
     * that registerCallback was.
     */
    public final ServiceCallback callback = new ServiceCallback(this);

    // streams that a service pushes with the callback's codes 4 to 9
    public ParcelFileDescriptor primaryStream;
    public ParcelFileDescriptor secondaryStream;
    /**
     * True only after a play event arrived while a stream descriptor was held. It is reset
     * whenever the stream is replaced or ended.
     */
    public boolean primaryPlaying;
    public boolean secondaryPlaying;

    //region service
    public boolean bind(Context context) {
        this.context = context;
        Intent intent = new Intent(IDvrService.class.getName());
        intent.setPackage(context.getPackageName());
        return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // destroy runs first, while session and sessionId are still set, because call needs both
        // to reach unregisterCallback.
        destroy();
        if (context != null) {
            context.unbindService(this);
        }
        session = null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        session = new IDvrService.Stub.Proxy(binder);
        // Opens with the name already stored, so after a reconnect the same device is opened
        // again.
        open(name);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // The service is gone, so nothing is unregistered, and neither listener nor deviceListener
        // is told.
        session = null;
        sessionId = 0;
        opened = false;
    }

    /**
     * Lets call handle a missing session and RemoteException once for every remote method.
     */
    public interface Call<T> {
        T run(IDvrService service, int sessionId) throws RemoteException;
    }

    /**
     * Runs a call on the service; the fallback when there is no session or the call fails.
     */
    public <T> T call(Call<T> call, T fallback) {
        // Read once into a local, so a disconnect on another thread between the check and the call
        // cannot leave a null proxy in use.
        IDvrService service = session;
        if (service != null && sessionId != 0) {
            try {
                // Only RemoteException is caught; any runtime exception from the call reaches the
                // caller.
                return call.run(service, sessionId);
            } catch (RemoteException e) {
                Log.e("MyDvr", "DvrClient: " + e);
            }
        }
        return fallback;
    }
    //endregion

    //region device
    /**
     * Opens the named device, or the service's first one for null.
     */
    @Override
    public boolean open(String name) {
        // Stored even without a session. open("rear") before the connection returns false, and the
        // connection later opens "rear".
        this.name = name;
        if (session == null) {
            return false;
        }
        try {
            // The device key is the name's hash code, or 0 for null, which picks the service's
            // first device. A failed registration counts as id 0.
            sessionId = session.registerCallback(name == null ? 0 : name.hashCode(), callback);
        } catch (RemoteException e) {
            sessionId = 0;
        }
        id = sessionId;
        opened = sessionId != 0;
        if (opened) {
            // Each fallback is the current value, so a failed fetch keeps the old one.
            // deviceListener hears of the session only after all three fetches.
            config = call(IDvrService::getConfig, config);
            settings = call(IDvrService::getSettings, settings);
            status = call(IDvrService::getStatus, status);
            if (deviceListener != null) {
                deviceListener.onReady(this);
            }
        }
        return opened;
    }

    @Override
    public void destroy() {
        // Unregisters while sessionId is still non-zero, as call needs it; only then is the id
        // cleared.
        call((s, id) -> {
            s.unregisterCallback(id, callback);
            return null;
        }, null);
        sessionId = 0;
        opened = false;
    }

    @Override
    public void writeData(int cmd, int arg, byte[] data) {
        call((s, id) -> {
            s.writeData(id, cmd, arg, data);
            return null;
        }, null);
    }

    @Override
    public void bindSurface(int key, Surface surface) {
        // The attach result is dropped.
        call((s, id) -> s.attachSurface(id, key, surface), false);
    }

    @Override
    public void unbindSurface(int key) {
        call((s, id) -> s.isActive(id, key), false);
    }

    @Override
    public void startShareSrc(int width, int height) {
        call((s, id) -> {
            s.registerShareSrcCallback(id, width, height, shareSrcCallback);
            return null;
        }, null);
    }

    @Override
    public void startShareYuv(int width, int height) {
        call((s, id) -> {
            s.registerShareYuvCallback(id, width, height, shareYuvCallback);
            return null;
        }, null);
    }

    @Override
    public void refreshShareSrc() {
        call((s, id) -> {
            s.unregisterShareSrcCallback(id, shareSrcCallback);
            return null;
        }, null);
    }

    @Override
    public void refreshShareYuv() {
        call((s, id) -> {
            s.unregisterShareYuvCallback(id, shareYuvCallback);
            return null;
        }, null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The field changes even when no session can take the call.
        this.enabled = enabled;
        call((s, id) -> {
            s.setEnabled(id, enabled);
            return null;
        }, null);
    }

    @Override
    public boolean setOption(String key, int value) {
        return call((s, id) -> s.setOption(id, key, value), false);
    }

    @Override
    public void startRecording(int ref, int width, int height, int type, byte[] data, int length) {
        call((s, id) -> {
            s.startRecording(id, ref, width, height, type, data, length);
            return null;
        }, null);
    }

    @Override
    public boolean hasPermission(String permission) {
        return call((s, id) -> s.hasPermission(id, permission), false);
    }

    @Override
    public void upgrade(String binFilename) {
        // upgrade, syncTime, syncGps and reviewHistory all go through applySettings as a bundle
        // named by its "name" key.
        Bundle bundle = new Bundle();
        bundle.putString("binFilename", binFilename);
        applySettings("upgrade", bundle);
    }

    @Override
    public void syncTime(int year, int month, int day, int hour, int min, int sec) {
        Bundle bundle = new Bundle();
        // Values are passed as given, month included, with no conversion.
        bundle.putInt("year", year);
        bundle.putInt("mon", month);
        bundle.putInt("day", day);
        bundle.putInt("hour", hour);
        bundle.putInt("min", min);
        bundle.putInt("sec", sec);
        applySettings("sync_time", bundle);
    }

    @Override
    public void syncGps(double longitude, double latitude, float speed) {
        Bundle bundle = new Bundle();
        bundle.putDouble("longitude", longitude);
        bundle.putDouble("latitude", latitude);
        bundle.putFloat("speed", speed);
        applySettings("sync_gps", bundle);
    }

    @Override
    public void reviewHistory(int position, long[] times, String source, String seq, String path) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putLongArray("times", times);
        bundle.putString("source", source);
        bundle.putString("seq", seq);
        bundle.putString("path", path);
        applySettings("review_history", bundle);
    }

    public void applySettings(String name, Bundle bundle) {
        // Writes into the caller's bundle, and the "name" key replaces any value the caller put
        // there.
        bundle.putString("name", name);
        call((s, id) -> {
            s.applySettings(id, bundle);
            return null;
        }, null);
    }

    /**
     * A named command of the service (IDvrService.execute); its answer, or null.
     */
    public Bundle execute(String name, Bundle extra) {
        // A given extra bundle is changed in place. execute takes no session id, yet call still
        // needs a session and returns null without one.
        Bundle bundle = extra == null ? new Bundle() : extra;
        bundle.putString("name", name);
        return call((s, id) -> s.execute(bundle), null);
    }

    @Override
    public String getTitle() {
        return call(IDvrService::getTitle, null);
    }

    @Override
    public String getLabel() {
        return call(IDvrService::getLabel, null);
    }

    @Override
    public String resolveName(String path) {
        return call((s, id) -> s.resolveName(id, path), null);
    }

    @Override
    public String getPath() {
        return call(IDvrService::getPath, null);
    }

    @Override
    public String getInfo() {
        return call(IDvrService::getInfo, null);
    }

    @Override
    public int getCount() {
        // Returns 0 without a session, the same as a device with nothing to count.
        return call(IDvrService::getCount, 0);
    }
    //endregion

    //region shared frames
    public FrameListener frameListener;

    /**
     * Hands each frame of the shared YUV memory that DvrService serves to the listener, on the
     * thread that reports it. The sharing itself runs from startShareYuv to refreshShareYuv.
     */
    public void setFrameListener(FrameListener listener) {
        // Clearing the listener keeps the reader, and updates then return early without reading.
        // The reader is made only once and then reused.
        frameListener = listener;
        if (listener != null && shareYuvCallback == null) {
            shareYuvCallback = new YuvReader(this);
        }
    }

    /**
     * Reads each announced frame from the shared descriptor into one buffer. Its methods are
     * synchronized, so an open or close cannot swap the channel during a read.
     */
    public static class YuvReader extends IShareYUVCallback.Stub {
        public final DvrClient client;
        public ParcelFileDescriptor pfd;
        public FileChannel channel;
        public int format, stride, width, height;
        public byte[] frame;

        public YuvReader(DvrClient client) {
            this.client = client;
        }

        @Override
        public synchronized void onShareYUVOpened(ParcelFileDescriptor pfd, int pixelFmt,
                int framePixelWidthPerLine, int frameWidth, int frameHeight, int frameRate) {
            // A second open closes the descriptor of the first.
            close(this.pfd);
            this.pfd = pfd;
            channel = pfd == null ? null : new FileInputStream(pfd.getFileDescriptor()).getChannel();
            format = pixelFmt;
            stride = framePixelWidthPerLine;
            width = frameWidth;
            height = frameHeight;
            // Sized for 12 bits per pixel from width and height only, stride aside: 1280 by 720
            // gives 1382400 bytes.
            frame = new byte[frameWidth * frameHeight * 3 / 2];
        }

        @Override
        public synchronized void onShareYUVUpdated() {
            FrameListener listener = client.frameListener;
            if (channel == null || listener == null) {
                return;
            }
            try {
                // Positional reads from offset 0 leave the channel's own position alone. The loop
                // repeats until the buffer is full, since one read may return less.
                ByteBuffer buffer = ByteBuffer.wrap(frame);
                long position = 0;
                while (buffer.hasRemaining()) {
                    int n = channel.read(buffer, position);
                    // Reaching the end of data before a whole frame drops that frame, and the
                    // listener is not called.
                    if (n <= 0) {
                        return;
                    }
                    position += n;
                }
            } catch (IOException e) {
                Log.e("MyDvr", "DvrClient: " + e);
                return;
            }
            // The same array is passed for every frame, so its contents change with the next
            // update. The timestamp is the time of the read.
            listener.onFrame(client, frame, format, frame.length, stride, width, height,
                    System.currentTimeMillis());
        }

        @Override
        public synchronized void onShareYUVClosed() {
            close(pfd);
            // After a close, updates return early until the next open supplies a channel.
            pfd = null;
            channel = null;
        }
    }
    //endregion

    //region streams (callback codes 4 to 9)
    public static void onPrimaryStream(DvrClient client, ParcelFileDescriptor pfd,
            int id, int camera, int fps, int bps, int state) {
        // The old descriptor is closed before the new one takes its place, and playback waits for
        // the next play event.
        close(client.primaryStream);
        client.primaryStream = pfd;
        client.primaryPlaying = false;
    }

    public static void onPrimaryPlay(DvrClient client) {
        // A play event counts only while a stream is held.
        client.primaryPlaying = client.primaryStream != null;
    }

    public static void onSecondaryStream(DvrClient client, ParcelFileDescriptor pfd,
            int id, int camera, int fps, int bps, int state) {
        close(client.secondaryStream);
        client.secondaryStream = pfd;
        client.secondaryPlaying = false;
    }

    public static void onSecondaryPlay(DvrClient client) {
        client.secondaryPlaying = client.secondaryStream != null;
    }

    /**
     * Closes both descriptors and clears every stream field, whatever state each was in.
     */
    public static void onStreamsEnd(DvrClient client) {
        close(client.primaryStream);
        close(client.secondaryStream);
        client.primaryStream = client.secondaryStream = null;
        client.primaryPlaying = client.secondaryPlaying = false;
    }

    /**
     * Accepts null. A failing close is logged and otherwise ignored.
     */
    private static void close(ParcelFileDescriptor pfd) {
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                Log.e("MyDvr", "DvrClient: " + e);
            }
        }
    }
    //endregion

    /**
     * The callback the service calls: keeps the client's state, then hands each event on.
     */
    public static class ServiceCallback extends IDvrServiceCallback.Stub {
        /**
         * The generated Default implementation, whose methods do nothing. next falls back to it,
         * so no event needs a null check.
         */
        private static final IDvrServiceCallback NONE = new IDvrServiceCallback.Default();

        public final DvrClient client;

        public ServiceCallback(DvrClient client) {
            this.client = client;
        }

        private IDvrServiceCallback next() {
            IDvrServiceCallback listener = client.listener;
            return listener != null ? listener : NONE;
        }

        //region state
        @Override
        public void onCommandResult(int deviceId) throws RemoteException {
            // A command result is taken as proof that the session is open.
            client.opened = true;
            next().onCommandResult(deviceId);
        }

        @Override
        public void onStateChanged(int deviceId) throws RemoteException {
            // The service dropped the session, so call falls back for every method until open
            // succeeds again.
            client.opened = false;
            client.sessionId = 0;
            next().onStateChanged(deviceId);
        }

        @Override
        public void onInitialized() throws RemoteException {
            // Config is fetched again before the listener hears of the event, so the listener can
            // read the fresh value.
            client.config = client.call(IDvrService::getConfig, client.config);
            next().onInitialized();
        }

        @Override
        public void onSettings(DvrSettings settings) throws RemoteException {
            // A null settings object keeps the old one but is still forwarded.
            if (settings != null) {
                client.settings = settings;
            }
            next().onSettings(settings);
        }

        @Override
        public void onStatus(DvrStatus status) throws RemoteException {
            if (status != null) {
                client.status = status;
            }
            next().onStatus(status);
        }

        @Override
        public void onSized(int width, int height) throws RemoteException {
            // Stored before forwarding, so the listener sees the new size on the client.
            client.width = width;
            client.height = height;
            next().onSized(width, height);
        }
        //endregion

        //region events handed on
        @Override
        public void onCaptureMjpegCompletion(String path) throws RemoteException {
            // From here on, events only go to next. A RemoteException thrown by the listener is
            // not caught here.
            next().onCaptureMjpegCompletion(path);
        }

        @Override
        public void onCaptureVideoCompletion(String path) throws RemoteException {
            next().onCaptureVideoCompletion(path);
        }

        @Override
        public void onException() throws RemoteException {
            next().onException();
        }

        @Override
        public void onFirmwareVersion(String version) throws RemoteException {
            next().onFirmwareVersion(version);
        }

        @Override
        public void onFirmwareEdition(String edition) throws RemoteException {
            next().onFirmwareEdition(edition);
        }

        @Override
        public void onDvrRecording(int on, int timeout) throws RemoteException {
            next().onDvrRecording(on, timeout);
        }

        @Override
        public void onFormatTFPrepared() throws RemoteException {
            next().onFormatTFPrepared();
        }

        @Override
        public void onFormatTFCompletion() throws RemoteException {
            next().onFormatTFCompletion();
        }

        @Override
        public void onLoadPlaybackPrepared(int position) throws RemoteException {
            next().onLoadPlaybackPrepared(position);
        }

        @Override
        public void onLoadPlaybackError(int error) throws RemoteException {
            next().onLoadPlaybackError(error);
        }

        @Override
        public void onMediaList(int position, List<MediaItem> list) throws RemoteException {
            next().onMediaList(position, list);
        }

        @Override
        public void onLoadPlaybackExit(int state) throws RemoteException {
            next().onLoadPlaybackExit(state);
        }

        @Override
        public void onPlaybackPlaying(int position, int total) throws RemoteException {
            next().onPlaybackPlaying(position, total);
        }

        @Override
        public void onPlaybackStarted() throws RemoteException {
            next().onPlaybackStarted();
        }

        @Override
        public void onPlaybackPaused() throws RemoteException {
            next().onPlaybackPaused();
        }

        @Override
        public void onPlaybackStopped() throws RemoteException {
            next().onPlaybackStopped();
        }

        @Override
        public void onDownloadFilePrepared(String path) throws RemoteException {
            next().onDownloadFilePrepared(path);
        }

        @Override
        public void onDownloadFileError(String path) throws RemoteException {
            next().onDownloadFileError(path);
        }

        @Override
        public void onDownloadFileCompletion(String path) throws RemoteException {
            next().onDownloadFileCompletion(path);
        }

        @Override
        public void onDownloadFileProgress(int size, int total) throws RemoteException {
            next().onDownloadFileProgress(size, total);
        }

        @Override
        public void onDownloadThumbnailPrepared(String name) throws RemoteException {
            next().onDownloadThumbnailPrepared(name);
        }

        @Override
        public void onDownloadThumbnailError(String path) throws RemoteException {
            next().onDownloadThumbnailError(path);
        }

        @Override
        public void onDownloadThumbnailCompletion(String path) throws RemoteException {
            next().onDownloadThumbnailCompletion(path);
        }

        @Override
        public void onReviewPosition(int position, long time, ReviewItem item) throws RemoteException {
            next().onReviewPosition(position, time, item);
        }

        @Override
        public void onUpgradeError(int error, String path) throws RemoteException {
            next().onUpgradeError(error, path);
        }

        @Override
        public void onUpgradeReady() throws RemoteException {
            next().onUpgradeReady();
        }

        @Override
        public void onUpgradeUpload(int size, int total) throws RemoteException {
            next().onUpgradeUpload(size, total);
        }

        @Override
        public void onUpgradeExecute() throws RemoteException {
            next().onUpgradeExecute();
        }

        @Override
        public void onGSensorStatus(float x, float y, float z) throws RemoteException {
            next().onGSensorStatus(x, y, z);
        }

        @Override
        public void onCmdAny(int cmd, int subCmd, byte[] data) throws RemoteException {
            next().onCmdAny(cmd, subCmd, data);
        }

        @Override
        public void onBroken(String path) throws RemoteException {
            next().onBroken(path);
        }

        @Override
        public void onReviewHistoryBegin(int position, String source, String seq, int count)
                throws RemoteException {
            next().onReviewHistoryBegin(position, source, seq, count);
        }

        @Override
        public void onReviewList(int position, String source, String seq, int index,
                List<ReviewItem> list) throws RemoteException {
            next().onReviewList(position, source, seq, index, list);
        }
        //endregion
    }
}
