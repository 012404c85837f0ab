/*
 * MainService is the long-lived background service of the dashcam app. It turns callbacks from the
 * connected DvrDevice into events dispatched through ActivityStack, and it drives one floating
 * overlay window through numbered handler messages; that window shows either a live preview or a
 * small status badge. Once the AdasCore engine has initialized and verified, the service feeds it
 * camera frames and location fixes, then turns the engine's warnings into sounds or spoken-text
 * broadcasts. It also trades "AUTONAVI_STANDARD_BROADCAST_*" intents with the navigation app,
 * mirrors that app's camera alerts onto MainActivity, and polls every 2.5 s to revive the app when
 * it goes quiet. State is shared through static flags and the "dvr_app_shared" preferences, and
 * onCreate loads both before the other parts run.
 */
package com.zallalor.cardvr.service;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.dvr.adas.AdasState;
import dvrkit.core.app.bus.adas.AdasObjectsEvent;
import dvrkit.core.app.bus.adas.LaneEvent;
import app.screen.FileUtils;
import dvrkit.core.app.event.AdasVerifiedEvent;
import dvrkit.core.app.event.ApSsidEvent;
import dvrkit.core.app.event.BackgroundEvent;
import dvrkit.core.app.event.BatteryEvent;
import dvrkit.core.app.event.CommandDataEvent;
import dvrkit.core.app.event.CommandEvent;
import dvrkit.core.app.event.ConnectedEvent;
import dvrkit.core.app.event.DeviceMessageEvent;
import dvrkit.core.app.event.DisconnectedEvent;
import dvrkit.core.app.event.DownloadInfoEvent;
import dvrkit.core.app.event.ErrorEvent;
import dvrkit.core.app.event.ExitEvent;
import dvrkit.core.app.event.FirmwareVersionEvent;
import dvrkit.core.app.event.FlagEvent;
import dvrkit.core.app.event.FormatFinishedEvent;
import dvrkit.core.app.event.FormatStartedEvent;
import dvrkit.core.app.event.GpsLocationEvent;
import dvrkit.core.app.event.HostAddressEvent;
import dvrkit.core.app.event.IpAddressEvent;
import dvrkit.core.app.event.MediaListEvent;
import dvrkit.core.app.event.MessageEvent;
import dvrkit.core.app.event.MountInfoEvent;
import dvrkit.core.app.event.MuteEvent;
import dvrkit.core.app.event.PasswordEvent;
import dvrkit.core.app.event.PreviewCloseListener;
import dvrkit.core.app.event.PreviewSwitchListener;
import dvrkit.core.app.event.ProgressEvent;
import dvrkit.core.app.event.RebootedEvent;
import dvrkit.core.app.event.RecordStartedEvent;
import dvrkit.core.app.event.RecordStatusEvent;
import dvrkit.core.app.event.RecordStoppedEvent;
import dvrkit.core.app.event.RestartServiceTask;
import dvrkit.core.app.event.ReviewItemEvent;
import dvrkit.core.app.event.ReviewListEvent;
import dvrkit.core.app.event.SendFlagEvent;
import dvrkit.core.app.event.SerialNumberEvent;
import dvrkit.core.app.event.SettingsEvent;
import dvrkit.core.app.event.SnapshotEvent;
import dvrkit.core.app.event.SosEvent;
import dvrkit.core.app.event.SsidEvent;
import dvrkit.core.app.event.StaSsidEvent;
import dvrkit.core.app.event.StatusCloseListener;
import dvrkit.core.app.event.StatusEvent;
import dvrkit.core.app.event.StatusTextEvent;
import dvrkit.core.app.event.TfMountedEvent;
import dvrkit.core.app.event.TfStatusEvent;
import dvrkit.core.app.event.TfUnmountedEvent;
import dvrkit.core.app.event.UserLevelEvent;
import dvrkit.core.app.event.WindowClickListener;
import dvrkit.core.app.event.WindowModeEvent;
import dvrkit.core.app.event.amap.AmapExtender;
import dvrkit.core.app.event.amap.RemoteControl;
import dvrkit.core.app.util.ActivityStack;
import dvrkit.core.app.util.SettingsStore;
import app.lib.system.AppHolder;
import dvr.core.device.DvrCommand;
import dvr.core.device.DvrDevice;
import dvrkit.core.device.link.DeviceEventListener;
import dvrkit.core.device.link.FrameListener;
import dvrkit.core.device.link.TaskRunner;
import app.dvr.preview.view.ViewFactory;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.receiver.MainBroadcastReceiver;
import com.zallalor.cardvr.ui.GuideActivity;
import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.cardvr.ui.view.FloatWindow;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;
import com.zallalor.dvr.service.ProxyService;
import com.zallalor.libs.Libyuv;
import com.autonavi.amapauto.gdarcameraservice.IGDCameraService;
import com.ellaza.hamster.AdasCore;
import com.ellaza.hamster.bean.AdasConfig;
import com.ellaza.hamster.bean.GpsInfo;
import com.ellaza.hamster.bean.Lane;
import com.ellaza.hamster.core.IAdasCallBack;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainService extends ProxyService {
    /**
     * Millisecond-precision stamp that handleBroadcast puts on each logged send or receive header
     * line.
     */
    public static final SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Resource ids for the status badge. Handler message 9 fills them, and updateStatusIcon shows
     * the icon only while both ids are non-zero.
     */
    public class StatusInfo {
        public int iconRes;
        public int textRes;
    }

    /**
     * Registered in onCreate with the CONTROL permission as the required broadcast permission, so
     * the system delivers only broadcasts whose senders hold it. It is unregistered in onDestroy.
     */
    public MainBroadcastReceiver mainReceiver = new MainBroadcastReceiver();

    /**
     * Badge layout, inflated lazily by showStatusWindow and dropped when the floating window is
     * closed for good (message 5).
     */
    public View statusView;

    /**
     * The one overlay window, created lazily by updateFloatWindow or showStatusWindow. Its
     * contentView is switched between previewView and statusView instead of building a second
     * window.
     */
    public FloatWindow floatWindow;
    public View previewView;
    /**
     * Non-null only while a preview surface from ViewFactory exists. releasePreview must run
     * before the preview content is replaced or torn down, and it nulls this field so the next
     * preview rebuilds the surface.
     */
    public TextureView previewTexture;
    /**
     * Static, so it is shared by every instance in the process; releasePreview clears it on every
     * call.
     */
    public static HashMap<String, ViewGroup> previewViews = new HashMap<>();

    /**
     * Time of the last accepted startMainService call, which is the anchor for its 5 s debounce.
     */
    public static long lastStartTime;
    /**
     * Set by SignatureCheckTask on a background thread after comparing the app's certificate
     * fingerprint. Both fields keep their initial values if no signature can be read.
     */
    public static boolean signatureMismatch = false;
    public static String signatureHash = "";

    /**
     * Starts the service at most once per 5 s window. Math.abs also treats a clock set backwards
     * as "recent". For example, with the last start at 10,000 ms, a call at 13,000 is ignored
     * (3,000 ≤ 5,000), while one at 16,000 starts the service and becomes the new anchor.
     * ProxyService.exiting is re-read before each step, so an exit that begins partway through
     * stops both the start and the scheduled task.
     */
    public static void startMainService(Context context) {
        if (!ProxyService.exiting) {
            long now = System.currentTimeMillis();
            if (Math.abs(now - lastStartTime) > 5_000L) { // 5秒防抖
                lastStartTime = now;
                if (!ProxyService.exiting) {
                    context.startService(new Intent(context, MainService.class));
                    if (!ProxyService.exiting) {
                        // Queues a RestartServiceTask to run after the same 5 s span as the
                        // debounce window.
                        TaskRunner.postDelayed(new RestartServiceTask(context), 5_000L);
                    }
                }
            }
        }
    }

    /**
     * Builds the deviceListener used by ProxyService. Most callbacks only wrap their arguments in
     * an event and hand it to ActivityStack. Connect, disconnect, status, firmware and
     * host-address callbacks also drive the handler, AdasCore or the extender. The stream-open,
     * stream-close and preview callbacks are left empty here.
     */
    @Override
    public void initDvrCallback() {
        deviceListener = new DeviceEventListener() {
            @Override
            public void onDisconnected(DvrDevice device) {
                // The delay here is 3 s, while onConnected asks for an immediate check (0 ms).
                MainService.this.scheduleCheck(3000L);

                ActivityStack.getInstance().dispatch(new DisconnectedEvent(device));

                // 更新状态
                handler.sendEmptyMessage(6);
                // A null payload makes message 9 choose action 0, so the badge switches to the
                // disconnected icon. Message 6 above re-evaluates the window, which falls back to
                // the status view once the device is no longer opened.
                handler.sendMessage(handler.obtainMessage(9, null));
            }

            @Override
            public void onDeviceMessage(DvrDevice device, String event) {
                ActivityStack.getInstance().dispatch(new DeviceMessageEvent(device, event));
            }

            @Override
            public void onSerialNumber(DvrDevice device, String sn) {
                ActivityStack.getInstance().dispatch(new SerialNumberEvent(device, sn));
            }

            @Override
            public void onFirmwareVersion(DvrDevice device, String ver) {
                ActivityStack.getInstance().dispatch(new FirmwareVersionEvent(device, ver));

                // The extender exists only between onCreate and onDestroy, so every use of it is
                // null-checked.
                if (extender != null) {
                    extender.onFirmwareVersion(device, ver);
                }
            }

            @Override
            public void onSos(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new SosEvent(device));
            }

            @Override
            public void onBattery(DvrDevice device, int battery, int status) {
                ActivityStack.getInstance().dispatch(new BatteryEvent(device, battery, status));
            }

            @Override
            public void onSubStreamClosed(DvrDevice device) {
            }

            @Override
            public void onPreviewStarted(DvrDevice device) {
            }

            @Override
            public void onConnected(DvrDevice device) {
                // Unlike the disconnect path, the check is requested with no delay.
                MainService.this.scheduleCheck(0L);

                ActivityStack.getInstance().dispatch(new ConnectedEvent(device));

                // 更新画面
                handler.sendEmptyMessageDelayed(6, 500L);

                if (extender != null) {
                    extender.handler.sendEmptyMessageDelayed(3, 1000L);
                }

                // first connection starts the ADAS engine, later ones retry a failed verification
                if (!adasInitStarted) {
                    // The flag is set before init so that a reconnect during a slow init cannot
                    // start the engine twice. The else branch only retries verification when
                    // onInited has already reported ready but the last onVerify failed.
                    adasInitStarted = true;
                    AdasCore.getInstance().init(MainService.this.getApplicationContext(), adasCallback);
                } else if (adasReady && !adasVerified) {
                    AdasCore.getInstance().verify("YOUR_ADAS_APP_ID", "YOUR_ADAS_LICENSE_KEY");
                }

                device.sendCommand(DvrCommand.QUERY.cmd, 12);
            }

            @Override
            public void onMessage(DvrDevice device, int status, String msg) {
                ActivityStack.getInstance().dispatch(new MessageEvent(device, status, msg));
            }

            @Override
            public void onTfStatus(DvrDevice device, int status) {
                ActivityStack.getInstance().dispatch(new TfStatusEvent(device, status));
            }

            @Override
            public void onRecordStatus(DvrDevice device, int status) {
                ActivityStack.getInstance().dispatch(new RecordStatusEvent(device, status));
            }

            @Override
            public void onMute(DvrDevice device, int mute) {
                ActivityStack.getInstance().dispatch(new MuteEvent(device, mute));
            }

            @Override
            public void onSettings(DvrDevice device, DvrSettings settings) {
                ActivityStack.getInstance().dispatch(new SettingsEvent(device, settings));
            }

            @Override
            public void onUserLevel(DvrDevice device, int userId, int level) {
                ActivityStack.getInstance().dispatch(new UserLevelEvent(device, userId, level));
            }

            @Override
            public void onRecordStarted(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new RecordStartedEvent(device));
            }

            @Override
            public void onIpAddress(DvrDevice device, String ip) {
                ActivityStack.getInstance().dispatch(new IpAddressEvent(device, ip));
            }

            @Override
            public void onSnapshot(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new SnapshotEvent(device));
            }

            @Override
            public void onHostAddress(DvrDevice device, String ip) {
                ActivityStack.getInstance().dispatch(new HostAddressEvent(device, ip));

                if (extender != null) {
                    extender.onHostAddress(device, ip);
                }
            }

            @Override
            public void onSsid(DvrDevice device, String ssid) {
                ActivityStack.getInstance().dispatch(new SsidEvent(device, ssid));
            }

            @Override
            public void onApSsid(DvrDevice device, String ssid) {
                ActivityStack.getInstance().dispatch(new ApSsidEvent(device, ssid));
            }

            @Override
            public void onPassword(DvrDevice device, String psk) {
                ActivityStack.getInstance().dispatch(new PasswordEvent(device, psk));
            }

            @Override
            public void onStaSsid(DvrDevice device, String ssid) {
                ActivityStack.getInstance().dispatch(new StaSsidEvent(device, ssid));
            }

            @Override
            public void onSendFlag(DvrDevice device, String send_flag) {
                ActivityStack.getInstance().dispatch(new SendFlagEvent(device, send_flag));
            }

            @Override
            public void onFlag(DvrDevice device, String flag) {
                ActivityStack.getInstance().dispatch(new FlagEvent(device, flag));
            }

            @Override
            public void onTfUnmounted(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new TfUnmountedEvent(device));
            }

            @Override
            public void onMainStreamOpened(DvrDevice device, ParcelFileDescriptor pfd, int width, int height, int flag, int bufferSize, int fps) {
            }

            @Override
            public void onSubStreamOpened(DvrDevice device, ParcelFileDescriptor pfd, int width, int height, int flag, int bufferSize, int fps) {
            }

            @Override
            public void onPreviewStopped(DvrDevice device) {
            }

            @Override
            public void onStatus(DvrDevice device, DvrStatus status) {
                // Activities receive the raw status, and the handler copy below maps it to the
                // badge on the handler's thread.
                ActivityStack.getInstance().dispatch(new StatusEvent(device, status));

                handler.sendMessage(handler.obtainMessage(9, status));
            }

            @Override
            public void onCommand(DvrDevice device, DvrCommand command) {
                ActivityStack.getInstance().dispatch(new CommandEvent(device, command));
            }

            @Override
            public void onCommandData(DvrDevice device, DvrCommand command, byte[] buffer) {
                ActivityStack.getInstance().dispatch(new CommandDataEvent(device, command, buffer));
            }

            @Override
            public void onReviewItem(DvrDevice device, int index, long time, ReviewItem item) {
                ActivityStack.getInstance().dispatch(new ReviewItemEvent(device, index, time, item));
            }

            @Override
            public void onMediaList(DvrDevice device, int index, List<MediaItem> mediaItems) {
                ActivityStack.getInstance().dispatch(new MediaListEvent(device, index, mediaItems));
            }

            @Override
            public void onRecordStopped(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new RecordStoppedEvent(device));
            }

            @Override
            public void onFormatStarted(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new FormatStartedEvent(device));
            }

            @Override
            public void onDownloadInfo(DvrDevice device, int index, String downloadUrl, String thumbUrl, int count) {
                ActivityStack.getInstance().dispatch(new DownloadInfoEvent(device, index, downloadUrl, thumbUrl, count));
            }

            @Override
            public void onReviewList(DvrDevice device, int num, String downloadUrl, String thumbUrl, int allSize, List<ReviewItem> items) {
                ActivityStack.getInstance().dispatch(new ReviewListEvent(device, num, downloadUrl, thumbUrl, allSize, items));
            }

            @Override
            public void onError(DvrDevice device, int error, int errorMsg) {
                ActivityStack.getInstance().dispatch(new ErrorEvent(device, error, errorMsg));
            }

            @Override
            public void onMainStreamClosed(DvrDevice device) {
            }

            @Override
            public void onProgress(DvrDevice device, int num, int totalSize) {
                ActivityStack.getInstance().dispatch(new ProgressEvent(device, num, totalSize));
            }

            @Override
            public void onRebooted(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new RebootedEvent(device));
            }

            @Override
            public void onFormatFinished(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new FormatFinishedEvent(device));
            }

            @Override
            public void onGpsLocation(DvrDevice device, float lat, float lng, float alt) {
                ActivityStack.getInstance().dispatch(new GpsLocationEvent(device, lat, lng, alt));
            }

            @Override
            public void onTfMounted(DvrDevice device) {
                ActivityStack.getInstance().dispatch(new TfMountedEvent(device));
            }

            @Override
            public void onMountInfo(DvrDevice device, int mount, int times) {
                ActivityStack.getInstance().dispatch(new MountInfoEvent(device, mount, times));
            }
        };
    }

    /**
     * Routes plain status text to whatever activities ActivityStack holds, the same path as the
     * device events.
     */
    @Override
    public void postStatusText(String text) {
        ActivityStack.getInstance().dispatch(new StatusTextEvent(text));
    }

    /**
     * Called when the activity appears or leaves. When it is shown, the 60 s background timer (3)
     * and any pending re-show (11) are cancelled, and the window comes off after 250 ms (10). When
     * it is hidden, the reverse happens. If the user leaves and returns within 250 ms, the queued
     * 11 is removed and only 10 fires. A pending refresh (6) is always dropped so it cannot act on
     * the old foreground state.
     */
    public void updateWindowState(boolean isActivityShow) {
        if (isActivityShow) {
            handler.removeMessages(3);
            handler.removeMessages(11);
            handler.sendEmptyMessageDelayed(10, 250L);
        } else {
            handler.sendEmptyMessageDelayed(3, 60_000L);
            handler.removeMessages(10);
            handler.sendEmptyMessageDelayed(11, 250L);
        }
        handler.removeMessages(6);
    }

    public final void flushLog() {
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case -1: {
                Log.d("app", "test");
                break;
            }

            // back to the launcher
            case 0: {
                goHome();
                break;
            }

            case 1:
                launchGuide();
                break;

            // Exit is only broadcast when at least one activity is registered, so no event is
            // dispatched into an empty stack.
            case 2:
                if (!ActivityStack.getInstance().isEmpty()) {
                    ActivityStack.getInstance().dispatch(ExitEvent.INSTANCE);
                }
                break;

            // the app stayed in the background too long
            case 3: {
                // This fires 60 s after updateWindowState(false), and only if activities still
                // exist and none is in front. Returning earlier cancels it through
                // updateWindowState(true).
                if (!ActivityStack.getInstance().isEmpty() && !ActivityStack.getInstance().isForeground()) {
                    ActivityStack.getInstance().dispatch(BackgroundEvent.INSTANCE);
                }
                break;
            }

            case 4: {
                // Turns window mode on with the preview variant, so the next updateFloatWindow
                // call shows the live preview instead of the badge.
                SettingsStore.putBoolean(MainService.this, "is_window", true);
                SettingsStore.putBoolean(MainService.this, "is_window_preview", true);
                if (!ActivityStack.getInstance().isEmpty()) {
                    ActivityStack.getInstance().dispatch(WindowModeEvent.INSTANCE);
                }
                break;
            }

            // close the floating window for good
            case 5: {
                // Clearing "is_window" makes later updateFloatWindow calls return early.
                // "is_window_preview" is reset to true so the next time window mode is enabled it
                // starts with the preview.
                SettingsStore.putBoolean(MainService.this, "is_window", false);
                SettingsStore.putBoolean(MainService.this, "is_window_preview", true);
                if (floatWindow != null) {
                    // The preview surface is released before its views are removed from the
                    // window.
                    releasePreview();
                    FloatWindow window = floatWindow;
                    // A locked window is not touched here beyond dropping the service's references
                    // to it below.
                    if (!window.locked) {
                        // A non-null tag is what this code treats as "currently added to the
                        // window manager", so removeView is only attempted in that state. Any
                        // running alpha or edge animation is cancelled first so it cannot act on a
                        // removed view.
                        if (window.getTag() != null) {
                            window.setTag(null);
                            ValueAnimator alphaAnimator = window.alphaAnimator;
                            if (alphaAnimator != null) {
                                alphaAnimator.cancel();
                                window.alphaAnimator = null;
                            }
                            ValueAnimator moveAnimator = window.edgeAnimator;
                            if (moveAnimator != null) {
                                moveAnimator.cancel();
                                window.edgeAnimator = null;
                            }
                            window.removeAllViews();
                            window.windowManager.removeView(window);
                        }
                        // The detached window is marked locked and loses its layout params and
                        // manager. Every check in this file skips locked windows, and the next
                        // updateFloatWindow or showStatusWindow call builds a fresh FloatWindow.
                        window.locked = true;
                        window.layoutParams = null;
                        window.windowManager = null;
                    }
                    floatWindow = null;
                    statusView = null;
                    previewView = null;
                }
                break;
            }

            case 6: {
                // Optional payload. When it is non-null, the app is in the background and window
                // mode is on, it switches between preview and badge. For example, obj == false
                // stores "is_window_preview" = false, and the refresh then calls showStatusWindow.
                // Plain sendEmptyMessage(6) carries null and only refreshes.
                Boolean action = (Boolean) message.obj;
                if (action != null && !ActivityStack.getInstance().isForeground() && getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("is_window", false)) {
                    SettingsStore.putBoolean(MainService.this, "is_window_preview", action);
                }
                updateFloatWindow();
                break;
            }

            case 7: {
                break;
            }

            case 8: {
                break;
            }

            case 9: {
                // Maps the device status to a badge, with the checks ordered by priority. A null
                // status gives 0 (disconnected). When the device is not synced the result is 8,
                // which matches no case, so the previous icon stays. Recording beats every card
                // check, and SOS recording beats plain recording. With a card present, full beats
                // error, error beats playback, and playback beats idle (1). With no card the
                // result is 6. For example, synced, not recording, card present and in playback
                // gives 7.
                DvrStatus status = (DvrStatus) message.obj;

                int action = 0;
                if (status != null) {
                    if (status.isSync) {
                        if (status.isRecording) {
                            if (status.isSosRecording) {
                                action = 3;
                            } else {
                                action = 2;
                            }
                        } else if (status.isTfExist) {
                            if (status.isTfFull) {
                                action = 4;
                            } else if (status.isTfError) {
                                action = 5;
                            } else if (status.isPlayback) {
                                action = 7;
                            } else {
                                action = 1;
                            }
                        } else {
                            action = 6;
                        }
                    } else {
                        action = 8;
                    }
                }

                switch (action) {
                case 0: {
                    statusInfo.iconRes = R.drawable.status_disconnect;
                    statusInfo.textRes = R.string.status_disconnect;
                    break;
                }

                case 1: {
                    statusInfo.iconRes = R.drawable.status_record_off;
                    statusInfo.textRes = R.string.status_record_off;
                    break;
                }

                case 2: {
                    statusInfo.iconRes = R.drawable.status_record_on;
                    statusInfo.textRes = R.string.status_record_on;
                    break;
                }

                case 3: {
                    statusInfo.iconRes = R.drawable.status_sos;
                    statusInfo.textRes = R.string.status_sos;
                    break;
                }

                case 4: {
                    statusInfo.iconRes = R.drawable.status_tf_error;
                    statusInfo.textRes = R.string.status_tf_full;
                    break;
                }

                case 5: {
                    statusInfo.iconRes = R.drawable.status_tf_error;
                    statusInfo.textRes = R.string.status_tf_error;
                    break;
                }

                case 6: {
                    statusInfo.iconRes = R.drawable.status_tf_gone;
                    statusInfo.textRes = R.string.status_tf_gone;
                    break;
                }

                case 7: {
                    statusInfo.iconRes = R.drawable.status_playback;
                    statusInfo.textRes = R.string.status_playback;
                    break;
                }

                default: {
                    break;
                }
                }

                // This has a visible effect only while the badge view exists; otherwise the values
                // are simply kept for the next showStatusWindow.
                updateStatusIcon();
                break;
            }

            // the activity is in front: take the window off the screen
            case 10: {
                // Foreground is re-checked when the message fires, because the 250 ms delay can be
                // overtaken. Unlike message 5, this keeps floatWindow, its views and the
                // "is_window" setting, and it does not lock the window, so message 11 can show the
                // same object again later.
                if (ActivityStack.getInstance().isForeground() && floatWindow != null) {
                    releasePreview();
                    FloatWindow window = floatWindow;
                    if (!window.locked && window.getTag() != null) {
                        window.setTag(null);
                        ValueAnimator alphaAnimator = window.alphaAnimator;
                        if (alphaAnimator != null) {
                            alphaAnimator.cancel();
                            window.alphaAnimator = null;
                        }
                        ValueAnimator moveAnimator = window.edgeAnimator;
                        if (moveAnimator != null) {
                            moveAnimator.cancel();
                            window.edgeAnimator = null;
                        }
                        window.removeAllViews();
                        window.windowManager.removeView(window);
                    }
                }
                break;
            }

            case 11: {
                // Re-evaluates the window after the activity went to the background, using the
                // stored settings and the current device state.
                updateFloatWindow();
                break;
            }

            case 12: {
                break;
            }

            default:
                break;
            }
        }
    };

    /**
     * Chooses what the overlay shows, checking in order. With an activity in front or window mode
     * off, it does nothing. With the preview setting off, the device not opened, or the device in
     * playback, it shows the badge. While the stream size is still 0×0 it does nothing and waits
     * for a later refresh. Otherwise it shows the live preview, creating the window, views and
     * preview surface only once.
     */
    public final void updateFloatWindow() {
        if (ActivityStack.getInstance().isForeground()) {
            return;
        }

        boolean isWindow = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("is_window", false);
        if (!isWindow) {
            return;
        }

        boolean isWindowPreview = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("is_window_preview", false);
        if (!isWindowPreview) {
            showStatusWindow();
            return;
        }

        if (!ProxyService.getDevice().isOpened() || ProxyService.getDevice().getStatus().isPlayback) {
            showStatusWindow();
            return;
        }

        int width = ProxyService.getDevice().getWidth();
        int height = ProxyService.getDevice().getHeight();
        // Zero means the device has not reported its stream size yet; returning here also leaves
        // any badge that is currently shown untouched.
        if (width == 0 || height == 0) {
            return;
        }

        if (floatWindow == null) {
            floatWindow = new FloatWindow(MainService.this);
            floatWindow.setOnWindowClickListener(new WindowClickListener(this));
        }

        if (previewView == null) {
            previewView = LayoutInflater.from(MainService.this).inflate(R.layout.window_preview, null);
            previewView.setId(R.id.window_preview);
            previewView.findViewById(R.id.close_iv).setOnClickListener(new PreviewCloseListener(this));
            previewView.findViewById(R.id.change_iv).setOnClickListener(new PreviewSwitchListener(this));
        }

        // Streams of at least 1920×480 pixels shrink by 4 after a 256-pixel inset on each side,
        // and smaller ones shrink by 3. For example, 1920×1080 gives 2,073,600 ≥ 921,600, so the
        // base size is (1920−256)/4 × (1080−256)/4 = 416×206. At 1280×720 the product is exactly
        // 921,600, which also takes the large branch: 256×116. A 640×480 stream gives 213×160
        // after integer division.
        int topDecorateInset = 0;
        final int factor;
        if (width * height >= 1920 * 480) {
            factor = 4;
            topDecorateInset = 256;
        } else {
            factor = 3;
        }
        floatWindow.contentView = previewView;
        floatWindow.setWindowAlpha(1.0f);
        floatWindow.baseWidth = (width - topDecorateInset) / factor;
        floatWindow.baseHeight = (height - topDecorateInset) / factor;
        floatWindow.setEdgeRatio(0.1f);
        floatWindow.scalable = true;
        floatWindow.show();
        if (previewView != null) {
            FrameLayout container = (FrameLayout) previewView.findViewById(R.id.preview_layout);
            // The surface is created only on the first preview show; later calls reuse it until
            // releasePreview nulls it.
            if (previewTexture == null) {
                previewTexture = ViewFactory.createPreview(MainService.this, container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), null);
            }
        }
    }

    /**
     * Switches the overlay to a fixed 100×100 badge, at 25% alpha, with the larger edge ratio and
     * resizing turned off. The preview is released only after the badge content has been handed to
     * the window, and the icon is then refreshed from statusInfo.
     */
    public final void showStatusWindow() {
        if (floatWindow == null) {
            floatWindow = new FloatWindow(MainService.this);
            floatWindow.setOnWindowClickListener(new WindowClickListener(this));
        }

        if (statusView == null) {
            statusView = LayoutInflater.from(MainService.this).inflate(R.layout.window_status, null);
            statusView.setId(R.id.window_status);
            statusView.findViewById(R.id.close_iv).setOnClickListener(new StatusCloseListener(this));
        }

        floatWindow.contentView = statusView;
        floatWindow.setWindowAlpha(0.25f);
        floatWindow.baseWidth = 100;
        floatWindow.baseHeight = 100;
        floatWindow.setEdgeRatio(0.5f);
        floatWindow.scalable = false;
        floatWindow.show();

        releasePreview();

        updateStatusIcon();
    }

    public final void updateStatusIcon() {
        if (floatWindow != null && statusView != null) {
            ImageView iconView = (ImageView) statusView.findViewById(R.id.tag_iv);
            // Both ids start at 0, so the icon stays hidden until the first message 9 assigns a
            // known status.
            if (statusInfo.textRes != 0 && statusInfo.iconRes != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(statusInfo.iconRes);
            } else {
                iconView.setVisibility(View.GONE);
            }
            if (!floatWindow.locked) {
                // The alpha animation is started only for a window that is attached and not
                // locked.
                if (floatWindow.getTag() != null) {
                    floatWindow.animateAlpha(5);
                }
            }
        }
    }

    /**
     * Skips the launch when an activity is already in front. From a service context,
     * FLAG_ACTIVITY_NEW_TASK is required for startActivity. RESET_TASK_IF_NEEDED makes the launch
     * behave like a launcher tap on an existing task.
     */
    public final void launchGuide() {
        if (!ActivityStack.getInstance().isEmpty() && ActivityStack.getInstance().isForeground()) {
            return;
        }

        ComponentName componentName = new ComponentName(getPackageName(), GuideActivity.class.getName());
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(componentName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startIntentSafely(intent);
    }

    /**
     * Sends the user to the home screen as a new task, through the same PendingIntent-first path.
     */
    public final void goHome() {
        Intent intent = new Intent("android.intent.action.MAIN")
                .addCategory("android.intent.category.HOME")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntentSafely(intent);
    }

    /**
     * The intent is sent through a PendingIntent first. If that PendingIntent was cancelled, it
     * falls back to a direct startActivity, and a failure there is only printed, so callers never
     * see an exception from either path.
     */
    public final void startIntentSafely(Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            try {
                startActivity(intent);
            } catch (AndroidRuntimeException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Can be called repeatedly: the surface is released only if one exists, but the static
     * previewViews map is cleared on every call.
     */
    public final void releasePreview() {
        if (previewTexture != null) {
            ViewFactory.releasePreview(MainService.this);
            previewTexture = null;
        }
        previewViews.clear();
    }

    /**
     * Shared between message 9, which writes it, and updateStatusIcon, which reads it; both run on
     * the handler's thread.
     */
    public StatusInfo statusInfo = new StatusInfo();

    /**
     * Counts frames only while ADAS is fully active; its parity selects every second frame for the
     * engine. After int overflow the alternation holds: Integer.MIN_VALUE is even, and odd
     * negative values give −1 for % 2, which is also skipped.
     */
    public static int frameCount;

    /**
     * Receives the AdasCore lifecycle. onInited triggers verify, and onVerify applies the stored
     * configuration, starts the stream and requests location. Warnings become sounds or spoken
     * text, and detection results are posted on EventBus rather than through ActivityStack.
     */
    public IAdasCallBack adasCallback = new IAdasCallBack() {
        @Override
        public void onInited() {
            Log.i("MyAdas", "onInited: []");
            // adasReady is set before verify so that, if verification fails, the next device
            // connect can retry verify without re-initializing the engine.
            adasReady = true;
            adasState = AdasState.INITED;
            AdasCore.getInstance().verify("YOUR_ADAS_APP_ID", "YOUR_ADAS_LICENSE_KEY");
        }

        @Override
        public void onVerify(boolean result) {
            Log.i("MyAdas", "onVerify: [" + result + "]");

            // The stored configuration is applied whether or not verification passed. Feature
            // switches default to 0, ldwMinVelocity defaults to the engine's current value, and
            // adasX/adasY default to 640/360, which is half of the 1280×720 size frames are scaled
            // to.
            AdasConfig cfg = AdasCore.getInstance().getAdasConfig();
            if (cfg != null) {
                int ldwEnable = SettingsStore.getInt(getApplicationContext(), "ldwEnable", 0);
                int fcwEnable = SettingsStore.getInt(getApplicationContext(), "fcwEnable", 0);
                int fvsEnable = SettingsStore.getInt(getApplicationContext(), "fvsEnable", 0);
                int vbEnable = SettingsStore.getInt(getApplicationContext(), "vbEnable", 0);
                int isTest = SettingsStore.getInt(getApplicationContext(), "isTest", 0);
                int fcwSensitivity = SettingsStore.getInt(getApplicationContext(), "fcwSensitivity", 0);
                int ldwMinVelocity = SettingsStore.getInt(getApplicationContext(), "ldwMinVelocity", cfg.getLdwMinVelocity());
                int x = SettingsStore.getInt(getApplicationContext(), "adasX", 640);
                int y = SettingsStore.getInt(getApplicationContext(), "adasY", 360);
                cfg.setLdwEnable(ldwEnable);
                cfg.setFcwEnable(fcwEnable);
                cfg.setFvsEnable(fvsEnable);
                cfg.setVbEnable(vbEnable);
                cfg.setFcwSensitivity(fcwSensitivity);
                cfg.setLdwMinVelocity(ldwMinVelocity);
                cfg.setIsTest(isTest);
                cfg.setX(x);
                cfg.setY(y);
                AdasCore.getInstance().setAdasConfig(cfg);

                Log.i("MyAdas", AdasCore.getInstance().getAdasConfig().toString());
            }

            // the engine's frames come from the device stream
            if (result && !adasVerified) {
                // The stream is started only on a success that follows a non-verified state, so a
                // repeated success does not start it twice. A failure after a success sets
                // adasVerified back to false, so the next success starts it again.
                ProxyService.getInstance().startStream(0, 25);
            }
            adasVerified = result;
            adasState = result ? AdasState.VERIFIED : AdasState.REFUSED;

            // The event carries a null device because it comes from the engine, not from a
            // DvrDevice.
            ActivityStack.getInstance().dispatch(new AdasVerifiedEvent(null));

            // Posted to the handler because requestLocationUpdates without an explicit Looper
            // needs the calling thread to have one, and this callback's thread is not known to
            // have one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    requestLocation();
                }
            });
        }

        // Reads the alarm switch and sound modes on every warning, so a settings change applies to
        // the next warning. Defaults are: alarm on, mode 1, and voice variant 0. The pool is
        // rebuilt only when the stored mode differs from the cached MainService.soundMode; modes 3
        // and 4 send text broadcasts and build no pool.
        @Override
        public void onWarning(int warning) {
            boolean isAlarm = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("adasReport", true);
            if (!isAlarm) {
                return;
            }

            int soundMode = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getInt("soundMode", 1);
            int soundMode2 = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getInt("soundMode2", 0);
            if (MainService.this.soundMode != soundMode) {
                MainService.this.soundMode = soundMode;

                // The old pool is released before a new one is built, so two pools never hold the
                // samples at once.
                if (MainService.this.soundPool != null) {
                    MainService.this.soundPool.release();
                    MainService.this.soundPool = null;
                }

                switch (soundMode) {
                    case 1: {
                        AudioAttributes aa;
                        // SoundPool.Builder needs API 21. Older systems use the constructor with
                        // the same 16 streams, and the two modes differ only in stream type:
                        // notification for mode 1, music for mode 2.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            SoundPool.Builder builder = new SoundPool.Builder();
                            builder.setMaxStreams(16);
                            aa = new AudioAttributes.Builder()
                                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                    .build();
                            builder.setAudioAttributes(aa);
                            MainService.this.soundPool = builder.build();
                        } else {
                            MainService.this.soundPool = new SoundPool(16, AudioManager.STREAM_NOTIFICATION, 0);
                        }

                        MainService.this.carWarnSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_car, 1);
                        MainService.this.laneWarnSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_lane, 1);
                        MainService.this.stopGoSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_stopgo, 1);
                        MainService.this.alarmSound = MainService.this.soundPool.load(MainService.this, R.raw.alarm_slibing, 1);

                        MainService.this.carWarnDiSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_car_di, 1);
                        MainService.this.laneWarnDiSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_lane_di, 1);
                        MainService.this.stopGoDiSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_stopgo_di, 1);
                        MainService.this.soundPool.load(MainService.this, R.raw.alarm_slibing_di, 1);
                        break;
                    }

                    case 2: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            SoundPool.Builder builder = new SoundPool.Builder();
                            builder.setMaxStreams(16);
                            AudioAttributes aa = new AudioAttributes.Builder()
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build();
                            builder.setAudioAttributes(aa);
                            MainService.this.soundPool = builder.build();
                        } else {
                            MainService.this.soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
                        }

                        MainService.this.carWarnSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_car, 1);
                        MainService.this.laneWarnSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_lane, 1);
                        MainService.this.stopGoSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_stopgo, 1);
                        MainService.this.alarmSound = MainService.this.soundPool.load(MainService.this, R.raw.alarm_slibing, 1);

                        MainService.this.carWarnDiSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_car_di, 1);
                        MainService.this.laneWarnDiSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_lane_di, 1);
                        MainService.this.stopGoDiSound = MainService.this.soundPool.load(MainService.this, R.raw.warning_stopgo_di, 1);
                        MainService.this.soundPool.load(MainService.this, R.raw.alarm_slibing_di, 1);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }

            // Warnings 0 and 1 both use the car sample, 2 uses the lane sample and 3 the stop-go
            // sample. soundMode2 == 0 selects the plain samples and any other value the "di"
            // samples. Warning 4 always plays alarmSound and has no text variant for modes 3 and
            // 4. Unknown warnings are ignored.
            switch (warning) {
                case 0: {
                    switch (soundMode) {
                        case 1: {
                            if (MainService.this.soundPool != null) {
                                if (soundMode2 == 0) {
                                    MainService.this.soundPool.play(MainService.this.carWarnSound, 1, 1, 1, 0, 1);
                                } else {
                                    MainService.this.soundPool.play(MainService.this.carWarnDiSound, 1, 1, 1, 0, 1);
                                }
                            } else {
                                // When the pool is missing, resetting the cache to 0 forces a
                                // rebuild on the next warning. For example, with stored mode 1 and
                                // no pool, the cache becomes 0, and on the next call 0 ≠ 1, so the
                                // pool is built again.
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 2: {
                            if (MainService.this.soundPool != null) {
                                if (soundMode2 == 0) {
                                    MainService.this.soundPool.play(MainService.this.carWarnSound, 1, 1, 1, 0, 1);
                                } else {
                                    MainService.this.soundPool.play(MainService.this.carWarnDiSound, 1, 1, 1, 0, 1);
                                }
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 3: {
                            // Mode 3 goes through the speakText broadcast and mode 4 through the
                            // navigation app's play-text broadcast. Both pass the same fixed text.
                            speakText("\u6ce8\u610f\u524d\u8f66");
                            break;
                        }

                        case 4: {
                            playVoiceText("\u6ce8\u610f\u524d\u8f66");
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                case 1: {
                    switch (soundMode) {
                        case 1: {
                            if (MainService.this.soundPool != null) {
                                if (soundMode2 == 0) {
                                    MainService.this.soundPool.play(MainService.this.carWarnSound, 1, 1, 1, 0, 1);
                                } else {
                                    MainService.this.soundPool.play(MainService.this.carWarnDiSound, 1, 1, 1, 0, 1);
                                }
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 2: {
                            if (MainService.this.soundPool != null) {
                                if (soundMode2 == 0) {
                                    MainService.this.soundPool.play(MainService.this.carWarnSound, 1, 1, 1, 0, 1);
                                } else {
                                    MainService.this.soundPool.play(MainService.this.carWarnDiSound, 1, 1, 1, 0, 1);
                                }
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 3: {
                            speakText("\u6ce8\u610f\u524d\u8f66");
                            break;
                        }

                        case 4: {
                            playVoiceText("\u6ce8\u610f\u524d\u8f66");
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                case 2: {
                    switch (soundMode) {
                        case 1: {
                            if (MainService.this.soundPool != null) {
                                if (soundMode2 == 0) {
                                    MainService.this.soundPool.play(MainService.this.laneWarnSound, 1, 1, 1, 0, 1);
                                } else {
                                    MainService.this.soundPool.play(MainService.this.laneWarnDiSound, 1, 1, 1, 0, 1);
                                }
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 2: {
                            if (MainService.this.soundPool != null) {
                                if (soundMode2 == 0) {
                                    MainService.this.soundPool.play(MainService.this.laneWarnSound, 1, 1, 1, 0, 1);
                                } else {
                                    MainService.this.soundPool.play(MainService.this.laneWarnDiSound, 1, 1, 1, 0, 1);
                                }
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 3: {
                            speakText("\u8f66\u9053\u504f\u79bb");
                            break;
                        }

                        case 4: {
                            playVoiceText("\u8f66\u9053\u504f\u79bb");
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                case 3: {
                    switch (soundMode) {
                        case 1: {
                            if (MainService.this.soundPool != null) {
                                if (soundMode2 == 0) {
                                    MainService.this.soundPool.play(MainService.this.stopGoSound, 1, 1, 1, 0, 1);
                                } else {
                                    MainService.this.soundPool.play(MainService.this.stopGoDiSound, 1, 1, 1, 0, 1);
                                }
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 2: {
                            if (MainService.this.soundPool != null) {
                                if (soundMode2 == 0) {
                                    MainService.this.soundPool.play(MainService.this.stopGoSound, 1, 1, 1, 0, 1);
                                } else {
                                    MainService.this.soundPool.play(MainService.this.stopGoDiSound, 1, 1, 1, 0, 1);
                                }
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 3: {
                            speakText("\u524d\u8f66\u8d77\u6b65");
                            break;
                        }

                        case 4: {
                            playVoiceText("\u524d\u8f66\u8d77\u6b65");
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                case 4: {
                    switch (soundMode) {
                        case 1: {
                            if (MainService.this.soundPool != null) {
                                MainService.this.soundPool.play(MainService.this.alarmSound, 1, 1, 1, 0, 1);
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        case 2: {
                            if (MainService.this.soundPool != null) {
                                MainService.this.soundPool.play(MainService.this.alarmSound, 1, 1, 1, 0, 1);
                            } else {
                                MainService.this.soundMode = 0;
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }

        @Override
        public void onResult(int purpose, Object obj) {
            // obj is cast without checks: purpose 0 must carry a List and purpose 2 a Lane. Any
            // other purpose is dropped.
            switch (purpose) {
                case 0: {
                    EventBus.getDefault().post(new AdasObjectsEvent((List) obj));
                    break;
                }

                case 2: {
                    EventBus.getDefault().post(new LaneEvent((Lane) obj));
                    break;
                }

                default: {
                    break;
                }
            }
        }

        @Override
        public void onAuthority(String message) {
            Log.i("MyAdas", "onAuthority: [" + message + "]");
        }
    };

    /**
     * These guard against registering the location listener twice. Only one provider is recorded
     * as active at a time.
     */
    public boolean usingGps = false;
    public boolean usingNetworkLocation = false;

    /**
     * Called from onCreate and after every onVerify. It registers GPS when GPS is on, and after
     * that it does nothing more. Otherwise it falls back to the network provider once. With both
     * providers off, nothing is registered and the next call retries. A later call made while GPS
     * is enabled switches from network to GPS. Updates are requested every 2 s, with no minimum
     * distance.
     */
    public final void requestLocation() {
        if (!usingGps) {
            LocationManager service = (LocationManager) this.appContext.getSystemService(Context.LOCATION_SERVICE);
            if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                service.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0.0f, locationListener);
                usingGps = true;
                usingNetworkLocation = false;
            } else if (!usingNetworkLocation && service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 0.0f, locationListener);
                usingGps = false;
                usingNetworkLocation = true;
            }
        }
    }

    //声音
    public int carWarnSound;
    public int laneWarnSound;
    public int stopGoSound;
    public int alarmSound;
    public SoundPool soundPool;
    /**
     * The mode the current pool was built for. It starts at 0, so the first warning with mode 1 or
     * 2 always builds the pool.
     */
    public int soundMode;
    public int carWarnDiSound;
    public int laneWarnDiSound;
    public int stopGoDiSound;

    /**
     * A shared gate for both ADAS inputs: when it is false, neither frames nor location fixes
     * reach the engine.
     */
    public static boolean locationReady = true;

    /**
     * Fixes go to the engine only once it is started, ready and verified. Independently, when
     * MainActivity exists, its needle and speed text are updated. Speed is converted from m/s to
     * km/h and truncated: 13.9 m/s × 3.6 = 50.04, shown as "50". The needle turns opposite to the
     * bearing, so a bearing of 90° gives a rotation of 270°.
     */
    public final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                if (adasInitStarted && adasReady && adasVerified && locationReady) {
                    GpsInfo gpsInfo = new GpsInfo();
                    gpsInfo.setLat(location.getLatitude());
                    gpsInfo.setLon(location.getLongitude());
                    gpsInfo.setTime(location.getTime());
                    gpsInfo.setSpeed(location.getSpeed());
                    AdasCore.getInstance().updateGpsInfo(gpsInfo);
                }

                // 更新方向和速度
                MainActivity mainActivity = (MainActivity) ActivityStack.getInstance().getActivity(MainActivity.class);
                if (mainActivity != null && mainActivity.eDogView != null) {
                    mainActivity.angleIv.setRotation(360f - location.getBearing());
                    mainActivity.speedTv.setText(Integer.toString((int) (location.getSpeed() * 3.6f)));
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * These are set in order: started on the first connect, ready in onInited, verified by
     * onVerify. Being static, they outlive a recreated service in the same process, so a later
     * connect does not call init again.
     */
    public static boolean adasInitStarted;
    public static boolean adasVerified;
    public static boolean adasReady;

    /**
     * Only binds whose action is the app-specific ".gdarcameraservice" name or the fixed
     * "com.autonavi.amapauto.gdarcameraservice" action get the extender's camera binder. Other
     * binds, or any bind while the extender is null, get null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        AmapExtender extender = this.extender;
        IGDCameraService.Stub stub = null;
        if (extender != null) {
            Log.d("ardvr", "Extender#onBind: " + intent);
            if (intent != null) {
                String action = intent.getAction();
                if ((extender.context.getPackageName() + ".gdarcameraservice").equals(action)
                        || "com.autonavi.amapauto.gdarcameraservice".equals(action)) {
                    stub = extender.cameraServiceStub;
                }
            }
        }
        return stub;
    }

    public AmapExtender extender;

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first so that ActivityStack holds this service before any receiver or callback
        // registered below can fire.
        ActivityStack.getInstance().service = this;

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.zallalor.ardvr.action.APP_TEST");
        receiverFilter.addAction("com.zallalor.ardvr.action.APP_HOME");
        receiverFilter.addAction("com.zallalor.ardvr.action.APP_ENTER");
        receiverFilter.addAction("com.zallalor.ardvr.action.APP_EXIT");
        receiverFilter.addAction("com.zallalor.ardvr.action.APP_ADD_WINDOW");
        receiverFilter.addAction("com.zallalor.ardvr.action.APP_REMOVE_WINDOW");
        receiverFilter.addAction("com.zallalor.ardvr.action.APP_ADD_NOTIFICATION");
        receiverFilter.addAction("com.zallalor.ardvr.action.APP_REMOVE_NOTIFICATION");
        receiverFilter.addAction("com.zallalor.ardvr.action.START_RECORD");
        receiverFilter.addAction("com.zallalor.ardvr.action.STOP_RECORD");
        receiverFilter.addAction("com.zallalor.ardvr.action.SOS_RECORD");
        receiverFilter.addAction("com.zallalor.ardvr.action.SNAPSHOT");
        receiverFilter.addAction("com.zallalor.ardvr.action.FORMAT_TF");
        receiverFilter.addAction("com.zallalor.ardvr.action.AUDIO_ON");
        receiverFilter.addAction("com.zallalor.ardvr.action.AUDIO_OFF");
        receiverFilter.addAction("com.zallalor.ardvr.action.GPS_ON");
        receiverFilter.addAction("com.zallalor.ardvr.action.GPS_OFF");
        receiverFilter.addAction("com.zallalor.ardvr.action.REVIEW_HISTORY");
        receiverFilter.addAction("com.zallalor.ardvr.action.CAPTURE_MJPEG");
        receiverFilter.addAction("com.zallalor.ardvr.action.CAPTURE_VIDEO");
        registerReceiver(mainReceiver, receiverFilter, "com.zallalor.ardvr.permission.CONTROL", null);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);

        // Sets the initial badge to disconnected before any device status arrives.
        handler.sendMessage(handler.obtainMessage(9, null));

        // The extender and its remote-control receivers are created once per service life.
        // onDestroy unregisters them in reverse and nulls the fields.
        if (extender == null) {
            AmapExtender newExtender = new AmapExtender(this);
            extender = newExtender;
            Log.d("ardvr", "Extender#onCreate");
            IntentFilter amapFilter = new IntentFilter();
            amapFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
            newExtender.context.registerReceiver(newExtender.amapReceiver, amapFilter);
            if (newExtender.remoteControl == null) {
                RemoteControl remoteControl = new RemoteControl(newExtender.context);
                newExtender.remoteControl = remoteControl;
                IntentFilter remoteFilter = new IntentFilter();
                remoteFilter.addAction("android.zallalor.action.remote.GETCONNECTSTATUS");
                remoteFilter.addAction("android.zallalor.action.remote.STARTRECORD");
                remoteFilter.addAction("android.zallalor.action.remote.TAKEPHOTO");
                remoteFilter.addAction("com.zallalor.ACTION_SEND_KFL_DVR");
                remoteFilter.addAction("com.zallalor.action.remote.GETCAMERAINDEX");
                remoteFilter.addAction("com.zallalor.action.remote.CAMERACHANGE");
                remoteControl.context.registerReceiver(remoteControl.receiver, remoteFilter);
            }
        }

        // The certificate fingerprint is computed off the main thread; the result only lands in
        // the static fields.
        new SignatureCheckTask().execute();

        // Every frame is offered to two consumers. ADAS gets every second frame, and only while
        // all gates are open. The extender gets all frames whenever AmapExtender.frameMode is 0,
        // whatever the ADAS state.
        ProxyService.getDevice().setFrameListener(new FrameListener() {
            @Override
            public void onFrame(DvrDevice d, byte[] image, int encode, int size, int stride, int width, int height, long time) {
                if (adasInitStarted && adasReady && adasVerified && locationReady) {
                    // ADAS only gets every second frame, scaled to 1280x720 if needed
                    if (frameCount % 2 == 0) {
                        // Frames already at 1280×720 go to the engine as they are, with no copy.
                        if (width == 1280 && height == 720) {
                            AdasCore.getInstance().updateImage(image);
                        } else {
                            if (scaledFrame == null) {
                                // Allocated once and reused for every frame. The 4:2:0 size is
                                // 1280×720 luma plus two quarter-size chroma planes: 921,600 + 2 ×
                                // 230,400 = 1,382,400 bytes.
                                scaledFrame = new byte[1280 * 720 * 3 / 2];
                            }
                            Libyuv.yuvScaleI420(image, width, height, scaledFrame, 1280, 720, 0);
                            AdasCore.getInstance().updateImage(scaledFrame);
                        }
                    }
                    frameCount++;
                }

                if (extender != null) {
                    if (AmapExtender.frameMode == 0) {
                        extender.pushFrame(image, width, height);
                    }
                }
            }
        });

        // This listens for the same action as the extender's receiver; both get each broadcast,
        // and this one feeds handleBroadcast and the keep-alive timestamp.
        registerReceiver(amapBroadcastReceiver, new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND"));

        // Restores the four navigation-app toggles, which are stored under the same keys as the
        // broadcast extras. If any of them is true, the keep-alive loop becomes active.
        backgroundDogEnabled = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("EXTRA_SETTING_RESULT_BACKGROUND_DOG", false);
        dogEnabled = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("EXTRA_SETTING_RESULT_DOG", false);
        roadEnabled = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("EXTRA_SETTING_RESULT_ROAD", false);
        warnEnabled = getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("EXTRA_SETTING_RESULT_WARN", false);

        // Implicit service intents throw on Android 5 and later, so the failure is caught and only
        // printed; the status request below still goes out.
        try {
            startService(new Intent("com.autonavi.amapauto.aidl"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        requestAmapStatus();

        // Starts the self-rescheduling 2.5 s keep-alive loop, which runs until onDestroy removes
        // message 0.
        keepAliveHandler.sendEmptyMessageDelayed(0, 2500L);

        requestLocation();
    }

    /**
     * Reverses onCreate: the extender receivers, the three service receivers, the keep-alive loop
     * and the location updates. The ActivityStack reference is cleared before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        AmapExtender extender = this.extender;
        if (extender != null) {
            Log.d("ardvr", "Extender#onDestroy");
            extender.context.unregisterReceiver(extender.amapReceiver);
            RemoteControl remoteControl = extender.remoteControl;
            if (remoteControl != null) {
                remoteControl.context.unregisterReceiver(remoteControl.receiver);
                extender.remoteControl = null;
            }
            this.extender = null;
        }

        unregisterReceiver(packageReceiver);
        unregisterReceiver(mainReceiver);
        unregisterReceiver(amapBroadcastReceiver);
        keepAliveHandler.removeMessages(0);
        ((LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);

        ActivityStack.getInstance().service = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible for a restarted service and is simply passed to the base
        // class. The "app" extra selects the same actions as handler messages 1, 2 and 0.
        if (intent != null) {
            String app = intent.getStringExtra("app");
            if (app != null) {
                switch (app) {
                    case "APP_ENTER":
                        launchGuide();
                        break;
                    case "APP_EXIT":
                        if (!ActivityStack.getInstance().isEmpty()) {
                            ActivityStack.getInstance().dispatch(ExitEvent.INSTANCE);
                        }
                        break;
                    case "APP_HOME":
                        goHome();
                        break;
                    default:
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Reads the app's own signature, stores its fingerprint, and sets signatureMismatch when the
     * fingerprint differs from the fixed expected string. If no signature is found, both static
     * fields keep their previous values.
     */
    public class SignatureCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = MainService.this.appContext;
            Signature sig = FileUtils.getSignature(context, context.getPackageName());
            if (sig != null) {
                signatureHash = AppHolder.fingerprint(sig.toByteArray());
                signatureMismatch = !"80:6E:E5:C9:85:FE:D5:79:E4:36:88:2B:C3:30:C1:FD".equals(signatureHash);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Fire-and-forget: it goes straight out and, unlike the setting senders below, is not passed
     * through handleBroadcast, so it is not logged.
     */
    public final void playVoiceText(String text) {
        Intent intent = new Intent();
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10078);
        intent.putExtra("EXTRA_PLAY_SOUND_TEXT", text);
        sendBroadcast(intent);
    }

    /**
     * Sends the text on a separate TTS action used by sound mode 3. No reply is awaited.
     */
    public final void speakText(String text) {
        Intent intent = new Intent();
        intent.setAction("com.nwd.ACTION_SPEAK_TTS");
        intent.putExtra("extra_tts_text", text);
        sendBroadcast(intent);
    }

    /**
     * Loaded from preferences in onCreate. roadEnabled and warnEnabled follow the navigation app's
     * 10019 reports. The two dog flags are never overwritten by broadcasts; handleBroadcast pushes
     * the setting back instead.
     */
    public static boolean backgroundDogEnabled = false;
    public static boolean dogEnabled = false;
    public static boolean roadEnabled = false;
    public static boolean warnEnabled = false;

    /**
     * Handles both directions. Incoming SEND broadcasts update the settings and the MainActivity
     * alert panel. Outgoing RECV intents from the senders below only get a log header. Because the
     * senders call it with the RECV action, their re-sends never re-enter the 10019 branch, so
     * there is no loop.
     */
    public final void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        String logger = null;
        int type = intent.getIntExtra("KEY_TYPE", 0);

        if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action)) {
            logger = logTimeFormat.format(new Date()) + " AmapAuto Send >> >> >> >> >> >> >> >> >> " + type;

            // When the navigation app reports a dog setting as off while it is enabled here, the
            // enable is sent back. For example, dogEnabled = true with EXTRA_SETTING_RESULT_DOG =
            // false calls sendDogSetting(2, true). Road and warn simply mirror the report.
            if (type == 10019) {
                if (intent.hasExtra("EXTRA_SETTING_RESULT_BACKGROUND_DOG")) {
                    boolean newValue = intent.getBooleanExtra("EXTRA_SETTING_RESULT_BACKGROUND_DOG", false);
                    if (backgroundDogEnabled && !newValue) {
                        sendBackgroundDogSetting(true);
                    }
                }
                if (intent.hasExtra("EXTRA_SETTING_RESULT_DOG")) {
                    boolean newValue = intent.getBooleanExtra("EXTRA_SETTING_RESULT_DOG", false);
                    if (dogEnabled && !newValue) {
                        sendDogSetting(2, true);
                    }
                }
                if (intent.hasExtra("EXTRA_SETTING_RESULT_ROAD")) {
                    roadEnabled = intent.getBooleanExtra("EXTRA_SETTING_RESULT_ROAD", false);
                }
                if (intent.hasExtra("EXTRA_SETTING_RESULT_WARN")) {
                    warnEnabled = intent.getBooleanExtra("EXTRA_SETTING_RESULT_WARN", false);
                }
            }

            MainActivity mainActivity = (MainActivity) ActivityStack.getInstance().getActivity(MainActivity.class);
            // The panel is updated only for type 10001 and only while MainActivity exists with its
            // eDogView. A missing CAMERA_TYPE leaves −1, which takes the reset branch below; a
            // type outside 0–6 keeps icon id 0.
            if (mainActivity != null && type == 10001 && mainActivity.eDogView != null) {
                int cameraType = -1;
                if (intent.hasExtra("CAMERA_TYPE")) {
                    cameraType = intent.getIntExtra("CAMERA_TYPE", -1);
                }
                int cameraIconRes = 0;
                switch (cameraType) {
                    case 0: cameraIconRes = R.drawable.widget_drawable_auto_ic_edog_measure_speed_loading; break; // 测速
                    case 1: cameraIconRes = R.drawable.widget_drawable_auto_ic_edog_camera_loading; break; // 监控
                    case 2: cameraIconRes = R.drawable.widget_drawable_auto_ic_edog_traffic_loading; break; // 交通监控
                    case 3: cameraIconRes = R.drawable.widget_drawable_auto_ic_edog_limit_speed_loading; break; // 限速
                    case 4: cameraIconRes = R.drawable.widget_drawable_auto_ic_edog_bus_loading; break; // 公交专用道监控
                    case 5: cameraIconRes = R.drawable.widget_drawable_auto_ic_edog_emergency_line_loading; break; // 应急车道监控
                    case 6: cameraIconRes = R.drawable.widget_drawable_auto_ic_edog_bicycle_lane_loading; break; // 非机动车道监控
                }

                int cameraDist = 0;
                if (intent.hasExtra("CAMERA_DIST")) {
                    cameraDist = intent.getIntExtra("CAMERA_DIST", 0);
                }
                int cameraSpeed = 0;
                if (intent.hasExtra("CAMERA_SPEED")) {
                    cameraSpeed = intent.getIntExtra("CAMERA_SPEED", 0);
                }

                if (cameraType > -1 && cameraDist > -1) {
                    // The distance is zero-padded to three digits: 45 shows as "045", while 1234
                    // keeps all four digits.
                    mainActivity.eDogDistanceTv.setText(String.format("%03d", cameraDist));

                    mainActivity.eDogTypeIv.setImageResource(cameraIconRes);
                    mainActivity.eDogTypeIv.setVisibility(View.VISIBLE);

                    // A speed of 0 or below hides the speed and its suffix with INVISIBLE, which
                    // keeps their layout space so the panel does not shift.
                    if (cameraSpeed > 0) {
                        mainActivity.eDogInfoTv.setText("" + cameraSpeed);
                        mainActivity.eDogInfoTv.setVisibility(View.VISIBLE);
                        mainActivity.eDogSuffixTv.setVisibility(View.VISIBLE);
                    } else {
                        mainActivity.eDogInfoTv.setText("");
                        mainActivity.eDogInfoTv.setVisibility(View.INVISIBLE);
                        mainActivity.eDogSuffixTv.setVisibility(View.INVISIBLE);
                    }

                    // hideEDogTask is re-armed for 10 s after every valid alert, so it runs 10 s
                    // after the most recent one.
                    mainActivity.removeTask(mainActivity.hideEDogTask);
                    mainActivity.postTask(mainActivity.hideEDogTask, 10000L);
                } else {
                    mainActivity.removeTask(mainActivity.hideEDogTask);

                    mainActivity.eDogDistanceTv.setText("000");

                    mainActivity.eDogTypeIv.setVisibility(View.INVISIBLE);

                    mainActivity.eDogInfoTv.setVisibility(View.INVISIBLE);

                    mainActivity.eDogSuffixTv.setVisibility(View.INVISIBLE);
                }
            }
        } else if ("AUTONAVI_STANDARD_BROADCAST_RECV".equals(action)) {
            logger = logTimeFormat.format(new Date()) + " AmapAuto Recv << << << << << << << << << " + type;
        }

        if (logger != null) {
            StringBuilder sb = new StringBuilder();

            // Builds a dump of every extra except KEY_TYPE, which is already in the header line.
            sb.append("================================================================\n" + logger + "\n");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    if ("KEY_TYPE".equals(key)) {
                        continue;
                    }

                    Object obj = bundle.get(key);

                    sb.append(key + ": " + obj + "\n");
                }
            }

            sb.append("\n");

            flushLog();
        }
    }

    /**
     * Scale target reused by the frame listener; see the allocation in onCreate.
     */
    public byte[] scaledFrame;

    /**
     * EXTRA_OPERA is inverted: enabled sends 0 and disabled sends 1. The intent is then logged
     * through handleBroadcast, and MainActivity, if it exists, redraws its panel.
     */
    public void sendDogSetting(int type, boolean enabled) {
        Intent intent = new Intent();
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 10064);
        intent.putExtra("EXTRA_TYPE", type);
        intent.putExtra("EXTRA_OPERA", enabled ? 0 : 1);
        sendBroadcast(intent);
        handleBroadcast(intent);

        MainActivity mainActivity = (MainActivity) ActivityStack.getInstance().getActivity(MainActivity.class);
        if (mainActivity != null) {
            mainActivity.refreshEDogView();
        }
    }

    /**
     * Unlike sendDogSetting, the boolean is passed through unchanged as EXTRA_SETTING_RESULT.
     */
    public void sendBackgroundDogSetting(boolean enabled) {
        Intent intent = new Intent("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12006);
        intent.putExtra("EXTRA_SETTING_TYPE", 1);
        intent.putExtra("EXTRA_SETTING_RESULT", enabled);
        sendBroadcast(intent);
        handleBroadcast(intent);

        MainActivity mainActivity = (MainActivity) ActivityStack.getInstance().getActivity(MainActivity.class);
        if (mainActivity != null) {
            mainActivity.refreshEDogView();
        }
    }

    /**
     * Asks for the navigation app's settings. It is sent at creation and by the keep-alive loop
     * whenever the app has been quiet for more than 10 s.
     */
    public void requestAmapStatus() {
        Intent intent = new Intent();
        intent.setAction("AUTONAVI_STANDARD_BROADCAST_RECV");
        intent.putExtra("KEY_TYPE", 12007);
        intent.putExtra("EXTRA_SETTING_TYPE", 1);
        sendBroadcast(intent);
        handleBroadcast(intent);
    }

    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // Reacts only to an install of the "com.autonavi.amapauto" package, and then starts
            // UpgradeService with KEY −1.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                Uri data = intent.getData();
                if (data != null) {
                    String schemeSpecificPart = data.getSchemeSpecificPart();
                    if ("com.autonavi.amapauto".equals(schemeSpecificPart)) {
                        Context appContext = MainService.this.appContext;
                        Intent upgrade = new Intent(appContext, UpgradeService.class);
                        upgrade.putExtra("KEY", -1);
                        appContext.startService(upgrade);
                    }
                }
            }
        }
    };

    public BroadcastReceiver amapBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any incoming SEND broadcast counts as contact. The time is stored before handling,
            // so the keep-alive loop sees the contact whatever handleBroadcast does.
            lastBroadcastTime = System.currentTimeMillis(); // 更新最后通讯日期

            handleBroadcast(intent);
        }
    };

    /**
     * Starting at 0 makes the first keep-alive tick with any toggle on fire at once, since the gap
     * is then the whole epoch time.
     */
    public static long lastBroadcastTime = 0L;

    /**
     * Every 2.5 s it checks whether any navigation toggle is on and no broadcast has arrived for
     * more than 10 s; if so, it restarts the app's service and re-queries its status. Only
     * incoming broadcasts reset the timer, so the revival repeats every tick until the app
     * answers. With the last broadcast at 0 s, the tick at 10 s is not past the limit (10,000 is
     * not > 10,000), and the tick at 12.5 s fires.
     */
    public Handler keepAliveHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            long delta = System.currentTimeMillis() - lastBroadcastTime;
            if ((backgroundDogEnabled || dogEnabled || roadEnabled || warnEnabled) && delta > 10_000L) {
                try {
                    startService(new Intent("com.autonavi.amapauto.aidl"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                requestAmapStatus();
            }
            // Rescheduled unconditionally, so the loop runs until onDestroy removes message 0.
            keepAliveHandler.sendEmptyMessageDelayed(0, 2_500L);
        }
    };
}
