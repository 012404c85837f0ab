/*
 * Keeps the main process's link to the dash-cam in a static DvrClient. onCreate binds the client,
 * routes its callbacks through events onto the main thread, and announces connect and disconnect
 * once each through the connected flag. The screens reach the device through getInstance, which
 * falls back to an idle instance before the service exists; the control, playback and picture
 * methods all forward to the same client. startStream and stopStream count frame clients, so
 * sharing starts with the first client and refreshes after the last.
 */
package com.zallalor.dvr.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import app.dvr.adas.AdasState;
import app.dvr.client.DvrClient;
import dvr.core.device.DvrCommand;
import dvrkit.core.app.event.LinkEvent;
import dvrkit.core.app.util.ActivityStack;
import dvrkit.core.device.link.DeviceEventListener;

import com.zallalor.binddvr.IDvrServiceCallback;
import com.zallalor.coredvr.DvrConfig;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.util.List;

/**
 * The main process's link to the dash-cam: it binds DvrService with a {@link DvrClient}, turns the
 * service's callbacks into calls of {@link #deviceListener} on the main thread (and into
 * ActivityStack events for what that listener has no method for), and offers the controls the
 * screens use. Every control goes to the device through the client, so it does nothing while no
 * device is open.
 */
public class ProxyService extends Service {
    //region state
    public static boolean exiting;
    /**
     * True from onCreate to onDestroy of the real service.
     */
    public static boolean running;
    /**
     * Starts at INIT; nothing in this class changes it.
     */
    public static AdasState adasState = AdasState.INIT;

    private static ProxyService instance;
    /**
     * Static, so every instance, the idle one included, reaches the same client. onCreate replaces
     * it with one that reacts to the service dropping away.
     */
    private static DvrClient device = new DvrClient();
    /**
     * Until Android has created the service, the screens' calls go to this one, which was never
     * started: it reaches the same (not yet bound) device.
     */
    private static final ProxyService IDLE = new ProxyService();

    public Context appContext;
    /**
     * Set by initDvrCallback; while it is null, posted listener calls are skipped.
     */
    public DeviceEventListener deviceListener;
    /**
     * Listener calls and the connect and disconnect announcements are posted here, so they run on
     * the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from deviceListener.onConnected to onDisconnected.
     */
    public boolean connected;
    /**
     * Clients of the shared frames (startStream/stopStream).
     */
    public int streams;

    /**
     * Never null: before onCreate and after onDestroy it returns IDLE.
     */
    public static ProxyService getInstance() {
        ProxyService service = instance;
        return service != null ? service : IDLE;
    }

    public static DvrClient getDevice() {
        return device;
    }
    //endregion

    //region life cycle
    @Override
    public void onCreate() {
        super.onCreate();
        // Published before binding, so getInstance already answers with this service when the
        // first callback arrives.
        instance = this;
        running = true;
        appContext = getApplicationContext();
        // Runs before the client is built, so deviceListener is in place before any callback can
        // reach it.
        initDvrCallback();

        // A fresh client replaces whatever the static held before, including the one IDLE used.
        device = new DvrClient() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                super.onServiceDisconnected(componentName);
                // The announcement and the SERVICE_STOP event run on the main thread in that
                // order, so listeners hear of the disconnect before the stop.
                mainHandler.post(() -> {
                    announceDisconnected();
                    ActivityStack.getInstance().dispatch(new LinkEvent(LinkEvent.SERVICE_STOP,
                            device, 0, 0, "DvrService disconnected"));
                });
            }
        };
        device.listener = events;
        // Whatever the client reports through this listener leads to announceConnected on the main
        // thread, which checks isOpened itself.
        device.deviceListener = client -> mainHandler.post(this::announceConnected);
        // A failed bind is only logged; the controls then reach a client with no service behind
        // it.
        if (!device.bind(this)) {
            Log.e("MyDvr", "ProxyService: DvrService not found");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; the screens use getInstance instead.
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;
        // Pending posts are dropped first, so no announcement or check queued earlier runs after
        // teardown.
        mainHandler.removeCallbacksAndMessages(null);
        // An IllegalArgumentException from unbind is logged, so teardown still finishes.
        try {
            device.unbind();
        } catch (IllegalArgumentException e) {
            Log.e("MyDvr", "ProxyService: " + e);
        }
        announceDisconnected();
        ActivityStack.getInstance().dispatch(new LinkEvent(LinkEvent.SERVICE_STOP, device, 0, 0,
                "ProxyService destroyed"));
        // From here on, getInstance returns IDLE again.
        instance = null;
        super.onDestroy();
    }

    /**
     * Sets {@link #deviceListener}.
     */
    public void initDvrCallback() {
    }

    /**
     * A line about the link for the screens.
     */
    public void postStatusText(String text) {
    }
    //endregion

    //region link
    public final void announceConnected() {
        // The connected flag makes repeated calls harmless: onCommandResult and the client's
        // listener may both call this, but only the first call with an opened device announces.
        if (!connected && device.isOpened()) {
            connected = true;
            postStatusText("DVR connected: " + device.getLabel());
            if (deviceListener != null) {
                deviceListener.onConnected(device);
            }
            // Frames asked for while no device was open are shared now that one is.
            if (streams > 0) {
                shareFrames();
            }
        }
    }

    public final void announceDisconnected() {
        // Does nothing unless a connection was announced, so the several paths that call this
        // produce one disconnect.
        if (connected) {
            connected = false;
            postStatusText("DVR disconnected");
            if (deviceListener != null) {
                deviceListener.onDisconnected(device);
            }
        }
    }

    public final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            if (device.isOpened()) {
                ActivityStack.getInstance().dispatch(new LinkEvent(LinkEvent.REFRESH, device, 0, 0, null));
            } else {
                // the device may have come back: open it again, and look again later
                ActivityStack.getInstance().dispatch(new LinkEvent(LinkEvent.CONNECTING, device, 0, 0, null));
                // Reopening needs the client's session; without one, only the event is sent and
                // the retry stays scheduled.
                if (device.session != null) {
                    device.open(null);
                }
                scheduleCheck(3000L);
            }
        }
    };

    /**
     * Looks at the link after the delay: refreshes the screens when the device is open, else
     * tries to open it again every 3 s.
     */
    public void scheduleCheck(long delay) {
        // Removing first keeps at most one check pending; for example, two calls leave only the
        // later delay in force.
        mainHandler.removeCallbacks(checkTask);
        mainHandler.postDelayed(checkTask, delay);
    }

    /**
     * The service's callbacks, on the main thread.
     */
    public final IDvrServiceCallback events = new IDvrServiceCallback.Default() {
        /**
         * A call of deviceListener, on the main thread.
         */
        private void post(final Runnable call) {
            // The null check runs on the main thread when the call runs, so a listener set to null
            // in between is not called.
            mainHandler.post(() -> {
                if (deviceListener != null) {
                    call.run();
                }
            });
        }

        // Unlike the other post, this dispatches the LinkEvent at once on the calling thread, not
        // through mainHandler.
        private void post(final int kind, final int arg1, final int arg2, final String text) {
            ActivityStack.getInstance().dispatch(new LinkEvent(kind, device, arg1, arg2, text));
        }

        @Override
        public void onCommandResult(int deviceId) {
            // onCommandResult is taken as the cue to announce the connection, and onStateChanged
            // as the cue to announce its loss; both are posted to the main thread.
            mainHandler.post(ProxyService.this::announceConnected);
        }

        @Override
        public void onStateChanged(int deviceId) {
            mainHandler.post(ProxyService.this::announceDisconnected);
        }

        @Override
        public void onSettings(DvrSettings settings) {
            post(() -> deviceListener.onSettings(device, settings));
        }

        @Override
        public void onStatus(DvrStatus status) {
            post(() -> deviceListener.onStatus(device, status));
        }

        @Override
        public void onSized(int width, int height) {
            // The frame size is dropped; the listener only hears that the preview started.
            post(() -> deviceListener.onPreviewStarted(device));
        }

        @Override
        public void onCaptureMjpegCompletion(String path) {
            // Both capture completions report a snapshot and drop the path.
            post(() -> deviceListener.onSnapshot(device));
        }

        @Override
        public void onCaptureVideoCompletion(String path) {
            post(() -> deviceListener.onSnapshot(device));
        }

        @Override
        public void onException() {
            // Reported as error -1 with a second argument of 0.
            post(() -> deviceListener.onError(device, -1, 0));
        }

        @Override
        public void onFirmwareVersion(String version) {
            post(() -> deviceListener.onFirmwareVersion(device, version));
        }

        @Override
        public void onFirmwareEdition(String edition) {
            post(() -> deviceListener.onDeviceMessage(device, edition));
        }

        // Any value other than 0 counts as recording: the listener gets the raw value, then a
        // started or stopped call.
        @Override
        public void onDvrRecording(int on, int timeout) {
            post(() -> {
                deviceListener.onRecordStatus(device, on);
                if (on != 0) {
                    deviceListener.onRecordStarted(device);
                } else {
                    deviceListener.onRecordStopped(device);
                }
            });
        }

        @Override
        public void onFormatTFPrepared() {
            post(() -> deviceListener.onFormatStarted(device));
        }

        @Override
        public void onFormatTFCompletion() {
            post(() -> deviceListener.onFormatFinished(device));
        }

        @Override
        public void onLoadPlaybackPrepared(int position) {
            // Playback and download events go to the screens as LinkEvents, not to deviceListener.
            post(LinkEvent.PLAYBACK_PREPARED, position, 0, null);
        }

        @Override
        public void onLoadPlaybackError(int error) {
            post(LinkEvent.PLAYBACK_ERROR, error, 0, null);
        }

        @Override
        public void onMediaList(int position, List<MediaItem> list) {
            post(() -> deviceListener.onMediaList(device, position, list));
        }

        @Override
        public void onPlaybackPlaying(int position, int total) {
            post(LinkEvent.PLAY_PROGRESS, position, total, null);
        }

        @Override
        public void onPlaybackStarted() {
            post(LinkEvent.PLAY_STARTED, 0, 0, null);
        }

        @Override
        public void onPlaybackPaused() {
            post(LinkEvent.PLAY_PAUSED, 0, 0, null);
        }

        @Override
        public void onPlaybackStopped() {
            post(LinkEvent.PLAY_STOPPED, 0, 0, null);
        }

        @Override
        public void onDownloadFilePrepared(String path) {
            post(LinkEvent.DOWNLOAD_START, 0, 0, path);
        }

        @Override
        public void onDownloadFileError(String path) {
            post(LinkEvent.DOWNLOAD_FAILED, 0, 0, path);
        }

        @Override
        public void onDownloadFileCompletion(String path) {
            post(LinkEvent.DOWNLOAD_COMPLETE, 0, 0, path);
        }

        @Override
        public void onDownloadFileProgress(int size, int total) {
            post(() -> deviceListener.onProgress(device, size, total));
        }

        @Override
        public void onReviewPosition(int position, long time, ReviewItem item) {
            post(() -> deviceListener.onReviewItem(device, position, time, item));
        }

        @Override
        public void onReviewHistoryBegin(int position, String source, String seq, int count) {
            post(() -> deviceListener.onDownloadInfo(device, position, source, seq, count));
        }

        @Override
        public void onReviewList(int position, String source, String seq, int index, List<ReviewItem> list) {
            post(() -> deviceListener.onReviewList(device, position, source, seq, index, list));
        }

        @Override
        public void onUpgradeError(int error, String path) {
            // The listener gets the error code; the path is dropped.
            post(() -> deviceListener.onError(device, error, 0));
        }

        @Override
        public void onUpgradeReady() {
            post(() -> deviceListener.onMessage(device, 0, "upgrade ready"));
        }

        @Override
        public void onUpgradeExecute() {
            // the device runs its new firmware
            post(() -> deviceListener.onRebooted(device));
        }

        @Override
        public void onCmdAny(int cmd, int subCmd, byte[] data) {
            // Command codes that DvrCommand.get doesn't know are ignored.
            final DvrCommand command = DvrCommand.get(cmd);
            if (command == null) {
                return;
            }
            post(() -> {
                // Without data the listener gets onCommand, with data onCommandData; SNAPSHOT also
                // gets onSnapshot after either.
                if (data == null) {
                    deviceListener.onCommand(device, command);
                } else {
                    deviceListener.onCommandData(device, command, data);
                }
                if (command == DvrCommand.SNAPSHOT) {
                    deviceListener.onSnapshot(device);
                }
            });
            // Lock, unlock and delete also send COMMAND_DONE with the raw command code, dispatched
            // on the calling thread.
            if (command == DvrCommand.LOCK || command == DvrCommand.UNLOCK || command == DvrCommand.DELETE) {
                post(LinkEvent.COMMAND_DONE, cmd, 0, null);
            }
        }

        @Override
        public void onBroken(String path) {
            // Reported as error 2; the path is dropped.
            post(() -> deviceListener.onError(device, 2, 0));
        }
    };
    //endregion

    //region device state
    /**
     * The device's status, null while no device is open.
     */
    public DvrStatus getStatus() {
        // Only the status is guarded; getSettings and getConfig ask the client even with no device
        // open.
        return device.isOpened() ? device.getStatus() : null;
    }

    public DvrSettings getSettings() {
        return device.getSettings();
    }

    public DvrConfig getConfig() {
        return device.getConfig();
    }

    public boolean isConnected() {
        return device.isOpened();
    }

    /**
     * The folder of the TF card.
     */
    public String getStoragePath() {
        return device.getPath();
    }

    public String getCameraModel() {
        return device.getTitle();
    }
    //endregion

    //region controls
    public void startPreview() {
        device.setEnabled(true);
    }

    public void stopPreview() {
        device.setEnabled(false);
    }

    /**
     * Back from playback to the live picture.
     */
    public void resume() {
        // Leaves playback before turning the picture on again.
        device.exitPlayback();
        device.setEnabled(true);
    }

    public void startRecord() {
        device.startRecord();
    }

    public void stopRecord() {
        device.stopRecord();
    }

    public void sosRecord() {
        device.sosRecord();
    }

    public void takeSnapshot() {
        device.takeSnapshot();
    }

    /**
     * A clip of the size of the picture, as the device records one.
     */
    public void captureVideo() {
        // Records at the device's own width and height; the other arguments are 0 or null.
        device.startRecording(0, device.getWidth(), device.getHeight(), 0, null, 0);
    }

    public void formatTf() {
        device.formatTf();
    }

    public void sendCommand(int cmd, int arg, byte[] data) {
        device.writeData(cmd, arg, data);
    }

    public void reviewHistory(int position, long[] times, String source, String seq, String path) {
        device.reviewHistory(position, times, source, seq, path);
    }

    public void setPosition(int position) {
        // Each option goes to the device as a name and an int; the flags below send 1 for on and 0
        // for off.
        device.setOption("position", position);
    }

    public void enableAudio() {
        device.setOption("isAudioEnable", 1);
    }

    public void disableAudio() {
        device.setOption("isAudioEnable", 0);
    }

    public void enableGps() {
        device.setOption("isGpsEnable", 1);
    }

    public void disableGps() {
        device.setOption("isGpsEnable", 0);
    }

    public void setReverse(boolean reverse) {
        device.setOption("isReverse", reverse ? 1 : 0);
    }

    public void setRecordTime(int minutes) {
        device.setOption("recordTime", minutes);
    }

    public void setNightVision(boolean on) {
        device.setOption("isNightVision", on ? 1 : 0);
    }

    public void setBrightness(int brightness) {
        device.setOption("brightness", brightness);
    }

    public void setGSensorSensitivity(int sensitivity) {
        device.setOption("gSensorSensitivity", sensitivity);
    }

    public void setVoiceStatus(int status) {
        device.setOption("voiceStatus", status);
    }

    public void setVoiceBeep(int beep) {
        device.setOption("voiceBeep", beep);
    }

    /**
     * A device without the option keeps its encoding; the choice stays in the app's settings.
     */
    public void setSmartH264(boolean smart) {
        device.setOption("smartH264", smart ? 1 : 0);
    }

    public void setIspBrightness(int value) {
        device.setOption("bright", value);
    }

    public void setIspContrast(int value) {
        device.setOption("contrast", value);
    }

    public void setIspSaturation(int value) {
        device.setOption("saturation", value);
    }

    public void setIspChroma(int value) {
        device.setOption("chroma", value);
    }

    public void resetIsp() {
        // Sets the four ISP values back to the defaults the settings carry, one option each.
        DvrSettings settings = device.getSettings();
        setIspBrightness(settings.brightDefault);
        setIspContrast(settings.contrastDefault);
        setIspSaturation(settings.saturationDefault);
        setIspChroma(settings.chromaDefault);
    }
    //endregion

    //region playback
    /**
     * Enters playback on that camera: the device lists its card (onPlaybackList).
     */
    public void openPlayback(int position) {
        // The screens get LOADING for this position before the device is asked for its list.
        ActivityStack.getInstance().dispatch(new LinkEvent(LinkEvent.LOADING, device, position, 0, null));
        device.loadPlayback(position);
    }

    /**
     * Leaves playback.
     */
    public void stopPlayback() {
        device.exitPlayback();
    }

    public void lockMedia(MediaItem item) {
        device.lock(item);
    }

    public void unlockMedia(MediaItem item) {
        device.unlock(item);
    }

    public void deleteMedia(MediaItem item) {
        device.delete(item);
    }

    public void download(MediaItem item, String path) {
        device.download(item, path);
    }
    //endregion

    //region picture
    /**
     * The device draws its picture on the surface until removeSurface.
     */
    public void addSurface(Surface surface) {
        // The surface's identity hash is its key, so removeSurface must get the same Surface
        // object to unbind it.
        device.bindSurface(System.identityHashCode(surface), surface);
    }

    public void removeSurface(Surface surface) {
        device.unbindSurface(System.identityHashCode(surface));
    }

    /**
     * Shares the device's frames with the frame listener (AMap's AR camera, ADAS) until the last
     * stopStream.
     */
    public void startStream(int position, int fps) {
        // Only the first client starts sharing; for example, going from 0 to 1 shares and going
        // from 1 to 2 does nothing. With no device open yet, announceConnected starts it later
        // because streams is above 0.
        if (streams++ == 0 && device.isOpened()) {
            shareFrames();
        }
    }

    public void stopStream() {
        // A stopStream without a matching start leaves the count at 0; the last stop refreshes the
        // share instead of starting it.
        if (streams > 0 && --streams == 0 && device.shareYuvCallback != null) {
            device.refreshShareYuv();
        }
    }

    private void shareFrames() {
        // Sharing needs a frame callback on the client; without one, nothing is shared.
        if (device.shareYuvCallback != null) {
            // A device that hasn't reported a size yet is shared at 1280x720.
            int width = device.getWidth() > 0 ? device.getWidth() : 1280;
            int height = device.getHeight() > 0 ? device.getHeight() : 720;
            device.startShareYuv(width, height);
        }
    }
    //endregion
}
