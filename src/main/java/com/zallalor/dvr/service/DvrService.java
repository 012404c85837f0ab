/*
 * Runs a service that opens DVR devices through DeviceRegistry and DeviceManager and keeps one
 * DvrSession per opened device in a static SparseArray guarded by the static lock. It hands other
 * processes an IDvrService binder whose calls find a session by device id and forward to that
 * session's DvrDevice. The DeviceEventListener works in the other direction, fanning each device
 * event out to the session's RemoteCallbackLists. A state change posts a message that closes and
 * removes the session on the handler's thread, after which refreshSyncState decides whether the
 * time-sync loop and location updates keep running. LocationSyncHelper turns system time
 * broadcasts and location fixes into syncTime and syncGps calls on every session whose status asks
 * for them.
 */
package com.zallalor.dvr.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;

import app.dvr.core.manager.AppConfig;
import app.screen.FileUtils;
import dvr.core.device.DeviceManager;
import dvr.core.device.DeviceRegistry;
import dvr.core.device.DvrCommand;
import dvr.core.device.DvrDevice;
import dvr.core.device.DvrEvents.DeviceEventListener;
import dvr.core.device.RecordingDevice;

import com.zallalor.binddvr.IDvrService;
import com.zallalor.binddvr.IDvrServiceCallback;
import com.zallalor.binddvr.IShareSrcCallback;
import com.zallalor.binddvr.IShareYUVCallback;
import com.zallalor.coredvr.DvrConfig;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DvrService extends AbstractService {
    /**
     * Single monitor for the session map, pendingDevice and share-callback registration. Because
     * it is static, every service instance, binder thread and the handler serialise on the same
     * object. getOrCreateSession holds it while it waits for a device thread, so other users of
     * the lock block until that device exists.
     */
    public static final Object lock = new Object();
    /**
     * Open sessions keyed by DvrDevice.getId(), the same id clients pass to every binder call.
     * Because it is static, entries stay until onDestroy or the remove-session message clears
     * them. Read or change it only while holding lock.
     */
    public static final SparseArray<DvrSession> sessions =
            new SparseArray<>();

    /**
     * When true, a client handles time for the devices, so refreshSyncState does not start the
     * handler's full time-sync loop. It is set through the set_sync_time_by_proxy command and
     * reset to false in onCreate.
     */
    public boolean syncTimeByProxy;
    /**
     * When true, location comes from a client instead, so refreshSyncState releases
     * LocationManager updates rather than requesting them. It is set through the
     * set_sync_gps_by_proxy command.
     */
    public boolean syncGpsByProxy;
    /**
     * Written by sleepReceiver from the car sleep broadcasts and cleared on create and destroy. It
     * is static, and in this file it is only written and logged.
     */
    public static boolean sleeping;

    /**
     * A device created by a DeviceThread whose open() has not yet succeeded. getOrCreateSession
     * reuses it on the next attempt instead of starting another thread, and hands it to a session
     * once open returns true. onDestroy destroys it if it is still pending.
     */
    public DvrDevice pendingDevice;

    @Override
    public void onCreate() {
        super.onCreate();

        // The config is read from the app's assets as UTF-8 text. An empty result skips loadConfig
        // and leaves DeviceRegistry as it was.
        String config = FileUtils.readAssetString(this, "dvr.json", "UTF-8");
        if (!TextUtils.isEmpty(config)) {
            DeviceRegistry.loadConfig(config);
        }
        // usbEnabled is checked after loadConfig has run, so any change loadConfig makes to it is
        // already visible here.
        if (DeviceRegistry.usbEnabled) {
            DeviceRegistry.init(this);
        }
        // The null checks mean the manager and the location helper are built once per instance.
        // onDestroy nulls both, so the next create builds them again.
        if (deviceManager == null) {
            deviceManager = new DeviceManager(this, deviceManagerListener);
            deviceManager.start();
        }

        // Both proxy flags start cleared, so the service does its own time and GPS sync until a
        // client says otherwise through execute.
        syncTimeByProxy = false;
        syncGpsByProxy = false;

        if (locationHelper == null) {
            locationHelper = new LocationSyncHelper(this, locationSyncListener);
            // TIME_TICK arrives once a minute and drives the five-minute resync in
            // timeTickReceiver. TIME_CHANGED and TIMEZONE_CHANGED force an immediate resync. The
            // receiver stays registered until onDestroy unregisters it.
            IntentFilter tickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            tickFilter.addAction(Intent.ACTION_TIME_CHANGED);
            tickFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            registerReceiver(locationHelper.timeTickReceiver, tickFilter);
        }

        // The sleep flag resets on each create, and the receiver then tracks only the two car
        // sleep actions.
        sleeping = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.car.action.ENTER_SLEEP");
        filter.addAction("android.car.action.EXIT_SLEEP");
        registerReceiver(sleepReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Teardown order: receivers first, then location updates, then the device manager. Only
        // after that are the sessions closed under lock.
        unregisterReceiver(sleepReceiver);

        sleeping = false;
        if (locationHelper != null) {
            unregisterReceiver(locationHelper.timeTickReceiver);
            // stopUpdates calls LocationManager only if a provider was active, so this is harmless
            // when location sync never started.
            LocationSyncHelper.stopUpdates(locationHelper);
            locationHelper = null;
        }
        if (deviceManager != null) {
            deviceManager.stop();
            deviceManager = null;
        }

        // Each session's device is destroyed and its callback lists are killed before the map is
        // cleared. The pending device has no session yet, so it is destroyed separately under the
        // same lock.
        synchronized (lock) {
            int n = DvrService.sessions.size();
            for (int i = 0; i < n; ++i) {
                DvrSession session = DvrService.sessions.valueAt(i);
                DvrSession.closeSession(session);
            }
            DvrService.sessions.clear();
            if (pendingDevice != null) {
                pendingDevice.destroy();
                pendingDevice = null;
            }
        }

        super.onDestroy();
    }

    //region binder
    @Override
    public IBinder getBinder(String service, String context, String extra, String extra2) {
        // Only a request naming IDvrService's class gets the binder. Any other service name yields
        // null.
        if (IDvrService.class.getName().equals(service)) {
            return binder;
        }
        return null;
    }

    /**
     * Binder methods run on binder threads. Each one looks up its session by device id through
     * getSession, which takes lock. When no session exists for that id, the getters return null, 0
     * or false and the void methods do nothing.
     */
    public final IDvrService.Stub binder = new DvrServiceBinder(this) {
        @Override
        public int registerCallback(int deviceId, IDvrServiceCallback callback)
                throws RemoteException {
            // Resolves deviceId to a device name. A deviceId of 0 takes the first session name
            // DeviceRegistry lists; any other value takes the name whose hashCode equals deviceId.
            // For example, a client passing n.hashCode() for a listed name n gets that name.
            String name = null;

            for (String n : DeviceRegistry.getSessionNames(DvrService.this)) {
                if (deviceId == 0 || deviceId == n.hashCode()) {
                    name = n;
                    break;
                }
            }
            // USB device names are searched when no registry name matched or when deviceId is 0. A
            // USB name is used only if no registry name was found, so with deviceId 0 a registry
            // name wins over the first USB device.
            if (name == null || deviceId == 0) {
                String usb = null;
                if (DeviceRegistry.usbEnabled) {
                    for (UsbDevice device : DeviceRegistry.getUsbDevices(DvrService.this)) {
                        String n = device.getDeviceName();
                        if (deviceId == 0 || deviceId == n.hashCode()) {
                            usb = n;
                            break;
                        }
                    }
                }
                if (name == null) {
                    name = usb;
                }
            }

            // An empty or unresolved name, or a device that fails to open, returns 0. No session
            // is ever stored under 0, so the caller has to treat it as failure.
            if (!TextUtils.isEmpty(name)) {
                DvrSession session = getOrCreateSession(DvrService.this, name);
                if (session != null) {
                    // The id returned is the device's own id, not the one passed in. A client that
                    // called with 0 learns the real id here and must use it for every later call.
                    deviceId = session.device.getId();
                    if (session.device.isOpened()) { // 传递现有状态
                        callback.onCommandResult(deviceId);
                        // Each piece of state is replayed only when its isSync flag shows the
                        // device has reported it. A new client therefore gets the same order it
                        // would see live: command result, initialized, settings, then status.
                        DvrConfig config = session.device.getConfig();
                        if (config.isSync) {
                            callback.onInitialized();
                        }
                        DvrSettings settings = session.device.getSettings();
                        if (settings.isSync) {
                            callback.onSettings(settings);
                        }
                        DvrStatus status = session.device.getStatus();
                        if (status.isSync) {
                            callback.onStatus(status);
                        }
                    }
                    // Registration comes after the replay, so the replayed calls reach only this
                    // client. RemoteCallbackList drops the entry by itself if the client's process
                    // dies.
                    session.infoCallbacks.register(callback);
                    return deviceId;
                }
            }
            return 0;
        }

        @Override
        public void unregisterCallback(int deviceId, IDvrServiceCallback callback)
                throws RemoteException {
            // Every surface the calling process attached is unbound. Keys have the form pid_src,
            // and matching on the pid plus underscore keeps pid 12 from matching key 1234_0,
            // because "1234_0" does not start with "12_".
            DvrSession session = getSession(deviceId);
            if (session != null) {
                String pid = Binder.getCallingPid() + "_";
                Iterator<String> it = session.clientKeys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.startsWith(pid)) {
                        it.remove();
                        // The surface id is the key's hashCode, the same value attachSurface bound
                        // with, so unbinding depends on rebuilding the exact key string.
                        session.device.unbindSurface(key.hashCode());
                    }
                }
                // The leaving callback gets one last onStateChanged before it is removed from
                // infoCallbacks.
                callback.onStateChanged(deviceId);
                session.infoCallbacks.unregister(callback);
            }
        }

        @Override
        public boolean attachSurface(int deviceId, int src, Surface surface) {
            DvrSession session = getSession(deviceId);
            if (session != null) {
                // Binding is keyed per calling process and per src. For example, pid 1234 with src
                // 2 gives key 1234_2 and surface id "1234_2".hashCode(). Attaching the same pair
                // again reuses that id, and clientKeys records the key so unregisterCallback can
                // unbind it later.
                int pid = Binder.getCallingPid();
                String key = pid + "_" + src;
                session.clientKeys.add(key);
                session.device.bindSurface(key.hashCode(), surface);
                return true;
            }

            return false;
        }

        @Override
        public boolean isActive(int deviceId, int src) {
            // Removes the caller's pid_src key from clientKeys and unbinds the surface with the
            // same hashCode id attachSurface used. It returns true whenever a session exists,
            // whether or not that key had been attached.
            DvrSession session = getSession(deviceId);
            if (session != null) {
                int pid = Binder.getCallingPid();
                String key = pid + "_" + src;
                session.clientKeys.remove(key);
                session.device.unbindSurface(key.hashCode());
                return true;
            }

            return false;
        }

        @Override
        public void registerShareSrcCallback(int deviceId, int width, int height,
                IShareSrcCallback callback) throws RemoteException {
            DvrSession session = getSession(deviceId);
            if (session != null) {
                // Registration and start happen under lock and only while the device is open, so a
                // closed device gets neither a callback nor a start request. startShareSrc runs on
                // every registration, including a repeat by an already registered binder, with
                // that caller's width and height.
                synchronized (lock) {
                    if (session.device.isOpened()) {
                        DvrSession.addShareSrcCallback(session, callback);
                        session.device.startShareSrc(width, height);
                    }
                }
            }
        }

        @Override
        public void unregisterShareSrcCallback(int deviceId, IShareSrcCallback callback)
                throws RemoteException {
            DvrSession session = getSession(deviceId);
            if (session != null) {
                synchronized (lock) {
                    if (session.device.isOpened()) {
                        // Callbacks are identified by their binder's hashCode, matching
                        // addShareSrcCallback. A callback that was never added, or whose hash
                        // onShareSrcClosed cleared, is ignored here and stays in
                        // shareSrcCallbacks.
                        int key = callback.asBinder().hashCode();
                        if (session.shareSrcHashes.contains(key)) {
                            session.shareSrcHashes.remove(key);
                            // A client leaving while the share is open is sent onShareSrcClosed
                            // first, the same notice it would get when the share ends.
                            if (session.shareSrcOpened) {
                                callback.onShareSrcClosed();
                            }
                            session.shareSrcCallbacks.unregister(callback);
                        }
                    }
                }
            }
        }

        @Override
        public void registerShareYuvCallback(int deviceId, int width, int height,
                IShareYUVCallback callback) throws RemoteException {
            // Same rules as registerShareSrcCallback, applied to the YUV share: under lock, only
            // while the device is open, and startShareYuv runs on every call.
            DvrSession session = getSession(deviceId);
            if (session != null) {
                synchronized (lock) {
                    if (session.device.isOpened()) {
                        DvrSession.addShareYUVCallback(session, callback);
                        session.device.startShareYuv(width, height);
                    }
                }
            }
        }

        @Override
        public void unregisterShareYuvCallback(int deviceId, IShareYUVCallback callback)
                throws RemoteException {
            // Mirrors unregisterShareSrcCallback, using shareYUVHashes and shareYUVCallbacks.
            DvrSession session = getSession(deviceId);
            if (session != null) {
                synchronized (lock) {
                    if (session.device.isOpened()) {
                        int key = callback.asBinder().hashCode();
                        if (session.shareYUVHashes.contains(key)) {
                            session.shareYUVHashes.remove(key);
                            if (session.shareYUVOpened) {
                                callback.onShareYUVClosed();
                            }
                            session.shareYUVCallbacks.unregister(callback);
                        }
                    }
                }
            }
        }

        @Override
        public DvrConfig getConfig(int deviceId) {
            // Like the getters that follow, this returns null when no session holds deviceId, so a
            // caller cannot tell an unknown device from a device with no value.
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? null : device.getConfig();
        }

        @Override
        public DvrStatus getStatus(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? null : device.getStatus();
        }

        @Override
        public void applySettings(int deviceId, Bundle bundle) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            // The bundle's name string chooses the action. Unknown names and a null bundle do
            // nothing. Missing keys read as Bundle defaults, for example 0 for an absent year and
            // null for an absent path.
            if (device != null && bundle != null) {
                String name = bundle.getString("name");
                if ("upgrade".equals(name)) {
                    device.upgrade(bundle.getString("binFilename"));
                } else if ("sync_time".equals(name)) {
                    // The six time fields are passed straight to the device with no range checks
                    // or conversion.
                    device.syncTime(bundle.getInt("year"), bundle.getInt("mon"),
                            bundle.getInt("day"), bundle.getInt("hour"),
                            bundle.getInt("min"), bundle.getInt("sec"));
                } else if ("sync_gps".equals(name)) {
                    device.syncGps(bundle.getDouble("longitude"), bundle.getDouble("latitude"),
                            bundle.getFloat("speed"));
                } else if ("review_history".equals(name)) {
                    device.reviewHistory(bundle.getInt("position"), bundle.getLongArray("times"),
                            bundle.getString("source"), bundle.getString("seq"),
                            bundle.getString("path"));
                }
            }
        }

        @Override
        public DvrSettings getSettings(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? null : device.getSettings();
        }

        @Override
        public String getTitle(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? null : device.getTitle();
        }

        @Override
        public String getLabel(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? null : device.getLabel();
        }

        @Override
        public String resolveName(int deviceId, String path) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? null : device.resolveName(path);
        }

        @Override
        public String getPath(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? null : device.getPath();
        }

        @Override
        public String getInfo(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? null : device.getInfo();
        }

        @Override
        public int getCount(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? 0 : device.getCount();
        }

        @Override
        public int getMode(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            // getMode answers with the device's getHeight() value.
            return device == null ? 0 : device.getHeight();
        }

        @Override
        public boolean setOption(int deviceId, String key, int value) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            // Returns false both for an unknown device and when the device rejects the option.
            return device != null && device.setOption(key, value);
        }

        @Override
        public void setEnabled(int deviceId, boolean enabled) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            if (device != null) {
                device.setEnabled(enabled);
            }
        }

        @Override
        public void startRecording(int deviceId, int ref, int width, int height,
                int type, byte[] data, int length) {
            // The recording arguments, including the data buffer and its length, are forwarded
            // untouched. An unknown device drops the request without telling the caller.
            DvrDevice device = getDevice(DvrService.this, deviceId);
            if (device != null) {
                device.startRecording(ref, width, height, type, data, length);
            }
        }

        @Override
        public boolean isRecording(int deviceId) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? false : device.isRecording();
        }

        @Override
        public boolean hasPermission(int deviceId, String permission) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            return device == null ? false : device.hasPermission(permission);
        }

        @Override
        public void writeData(int deviceId, int type, int length, byte[] data) {
            DvrDevice device = getDevice(DvrService.this, deviceId);
            if (device != null) {
                device.writeData(type, length, data);
            }
        }

        @Override
        public Bundle execute(Bundle extra) {
            if (extra != null) {
                // AppConfig.handleCommand gets the first chance at every command, together with
                // the caller's pid. Only when it returns null are the four proxy-flag commands
                // tried. Any other command returns null.
                String cmd = extra.getString("name");
                if (cmd != null) {
                    int pid = Binder.getCallingPid();
                    Binder.getCallingUid();
                    Bundle data = AppConfig.handleCommand(DvrService.this.context,
                            cmd, pid);
                    if (data == null) {
                        if ("get_sync_time_by_proxy".equals(cmd)) {
                            data = new Bundle();
                            data.putBoolean("get_sync_time_by_proxy", syncTimeByProxy);
                        } else if ("set_sync_time_by_proxy".equals(cmd)) {
                            // Changing a flag cancels any pending refresh and schedules a new one
                            // a second later. Several flips in quick succession therefore lead to
                            // a single refreshSyncState run that uses the final values.
                            handler.removeMessages(MSG_WHAT_REFRESH_SYNCED);
                            syncTimeByProxy = extra.getBoolean("value", false);
                            handler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_SYNCED, 1000);
                            data = new Bundle();
                            data.putBoolean("set_sync_time_by_proxy", true);
                        } else if ("get_sync_gps_by_proxy".equals(cmd)) {
                            data = new Bundle();
                            data.putBoolean("get_sync_gps_by_proxy", syncGpsByProxy);
                        } else if ("set_sync_gps_by_proxy".equals(cmd)) {
                            handler.removeMessages(MSG_WHAT_REFRESH_SYNCED);
                            syncGpsByProxy = extra.getBoolean("value", false);
                            handler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_SYNCED, 1000);
                            data = new Bundle();
                            data.putBoolean("set_sync_gps_by_proxy", true);
                        }
                    }
                    return data;
                }
            }
            return null;
        }

    };
    //endregion

    //region binder class
    /**
     * The service's binder: IDvrService.Stub reaches the service through it for the calls that
     * have no method in the interface.
     */
    public abstract static class DvrServiceBinder extends IDvrService.Stub {
        /**
         * The service this binder belongs to, fixed at construction.
         */
        public final DvrService service;

        public DvrServiceBinder(DvrService service) {
            this.service = service;
        }
    }
    //endregion

    //region device manager
    public DeviceManager deviceManager;
    /**
     * A newly attached or opened device gets a session only while no session exists. The service
     * therefore opens the first device on its own, and any further device only when a client
     * registers for it.
     */
    public DeviceManager.DeviceManagerListener deviceManagerListener =
            new DeviceManager.DeviceManagerListener() {
                @Override
                public void onDeviceAttached(String name) {
                    if (hasNoSessions(DvrService.this) && !TextUtils.isEmpty(name)) {
                        DvrService.getOrCreateSession(DvrService.this, name);
                    }
                }

                @Override
                public void onDeviceDetached(String name) {

                }

                @Override
                public void onDeviceOpened(String name) {
                    if (hasNoSessions(DvrService.this) && !TextUtils.isEmpty(name)) {
                        DvrService.getOrCreateSession(DvrService.this, name);
                    }
                }
            };
    //endregion

    //region event listener impl
    public final DeviceEventListener eventListener = new DeviceEventListener() {

        @Override
        public void onPlaybackStopped(DvrDevice device) {
            // Each event is sent to the infoCallbacks of the session stored under device.getId().
            // If there is no such session, the event is dropped. beginBroadcast must always be
            // paired with finishBroadcast. A RemoteException from one client is printed so the
            // remaining clients still receive the event. Every forwarding method below follows
            // this pattern.
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onPlaybackStopped();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onPlaybackPlaying(DvrDevice device, int status, int result) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onPlaybackPlaying(status, result);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onPlaybackPaused(DvrDevice device) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onPlaybackPaused();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onPlaybackStarted(DvrDevice device) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onPlaybackStarted();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onCaptureMjpegCompletion(DvrDevice device, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onCaptureMjpegCompletion(path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onCaptureVideoCompletion(DvrDevice device, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onCaptureVideoCompletion(path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onReviewPosition(DvrDevice device, int status, long time, ReviewItem item) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onReviewPosition(status, time, item);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onReviewHistoryBegin(DvrDevice device, int dateMask, String source, String pos, int since) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onReviewHistoryBegin(dateMask, source, pos, since);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onReviewHistoryList(DvrDevice device, int dateMask, String source, String pos, int since, List<ReviewItem> dates) {
            // The device event is onReviewHistoryList, but clients receive onReviewList, and the
            // dates list is handed over as it is.
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onReviewList(dateMask, source, pos, since, dates);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onDownloadFilePrepared(DvrDevice device, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onDownloadFilePrepared(path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onDownloadFileProgress(DvrDevice device, int size, int total) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onDownloadFileProgress(size, total);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onDownloadFileCompletion(DvrDevice device, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onDownloadFileCompletion(path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onDownloadFileError(DvrDevice device, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onDownloadFileError(path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onDownloadThumbnailPrepared(DvrDevice device, String name) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onDownloadThumbnailPrepared(name);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onDownloadThumbnailCompletion(DvrDevice device, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onDownloadThumbnailCompletion(path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onDownloadThumbnailError(DvrDevice device, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onDownloadThumbnailError(path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onFormatTFPrepared(DvrDevice device) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onFormatTFPrepared();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onFormatTFCompletion(DvrDevice device) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onFormatTFCompletion();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onUpgradeReady(DvrDevice device) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onUpgradeReady();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onUpgradeUpload(DvrDevice device, int size, int total) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onUpgradeUpload(size, total);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onUpgradeExecute(DvrDevice device) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onUpgradeExecute();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onUpgradeError(DvrDevice device, int error, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onUpgradeError(error, path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onBroken(DvrDevice device, String path) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onBroken(path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onStateChanged(DvrDevice device) {
            // After clients are notified of any state change, MSG_WHAT_REMOVE_SESSION is queued
            // with the id in arg1. The session is then closed and removed later on the handler's
            // thread. Notifying first matters: once closeSession runs, infoCallbacks is killed and
            // no one could be told.
            int deviceId = device.getId();
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, deviceId);
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onStateChanged(deviceId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }

            handler.sendMessage(handler.obtainMessage(MSG_WHAT_REMOVE_SESSION, deviceId, 0));
        }

        @Override
        public void onInitialized(DvrDevice device) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onInitialized();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onCommandResult(DvrDevice device) {
            int deviceId = device.getId();
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, deviceId);
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onCommandResult(deviceId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onLoadPlaybackPrepared(DvrDevice device, int ret) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onLoadPlaybackPrepared(ret);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onLoadPlaybackError(DvrDevice device, int ret) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onLoadPlaybackError(ret);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onLoadPlaybackExit(DvrDevice device, int ret) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onLoadPlaybackExit(ret);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onMediaList(DvrDevice device, int duration, List<MediaItem> items) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onMediaList(duration, items);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onCmdAny(DvrDevice device, DvrCommand command, byte[] data) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        // This three-argument form sends 1 to show that data follows; the
                        // two-argument form below sends 0 and null. DvrCommand.getCmd turns the
                        // command into the value clients receive.
                        callbacks.getBroadcastItem(i).onCmdAny(
                                DvrCommand.getCmd(command), 1, data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onCmdAny(DvrDevice device, DvrCommand command) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onCmdAny(
                                DvrCommand.getCmd(command), 0, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onShareSrcOpened(DvrDevice device,
                ParcelFileDescriptor fd, int len, int count, int width, int height, int fps) {
            // Share parameters are stored before the broadcast so that addShareSrcCallback can
            // replay them to clients that register later. shareSrcPrimaryFd holds len,
            // shareSrcSecondaryFd holds count and shareSrcFormat holds fps, and they are replayed
            // in that same argument order.
            int deviceId = device.getId();
            DvrSession session = getSession(deviceId);
            if (session != null) {
                session.shareSrcOpened = true;
                session.shareSrcPrimaryFd = len;
                session.shareSrcSecondaryFd = count;
                session.shareSrcWidth = width;
                session.shareSrcHeight = height;
                session.shareSrcFormat = fps;

                RemoteCallbackList<IShareSrcCallback> callbacks = session.shareSrcCallbacks;
                if (callbacks != null) {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; ++i) {
                        try {
                            ParcelFileDescriptor pfd;
                            // For each client, a RecordingDevice's own descriptor is preferred and
                            // the event's fd is used only when it returns null. Other device types
                            // always pass the event's fd.
                            if (session.device instanceof RecordingDevice) {
                                pfd = ((RecordingDevice) session.device).getShareSrcFd();
                                if (pfd == null) {
                                    pfd = fd;
                                }
                            } else {
                                pfd = fd;
                            }
                            callbacks.getBroadcastItem(i).onShareSrcOpened(
                                    pfd, len, count, width, height, fps);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onShareSrcUpdated(DvrDevice device) {
            int deviceId = device.getId();
            DvrSession session = getSession(deviceId);
            if (session != null) {
                RemoteCallbackList<IShareSrcCallback> callbacks = session.shareSrcCallbacks;
                if (callbacks != null) {
                    int n = callbacks.beginBroadcast();
                    // With no registered client nothing is broadcast; the device is asked to
                    // refreshShareSrc instead. finishBroadcast still runs on both paths because
                    // beginBroadcast was called.
                    if (n > 0) {
                        for (int i = 0; i < n; ++i) {
                            try {
                                callbacks.getBroadcastItem(i).onShareSrcUpdated();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        session.device.refreshShareSrc();
                    }
                    callbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onShareSrcClosed(DvrDevice device) {
            int deviceId = device.getId();
            DvrSession session = getSession(deviceId);
            if (session != null) {
                // On close, the hash set and stored parameters are reset, so a later registrant
                // gets no replay. The RemoteCallbackList entries are kept, and they still receive
                // this close notice and any later open.
                session.shareSrcHashes.clear();
                session.shareSrcOpened = false;
                session.shareSrcPrimaryFd = 0;
                session.shareSrcSecondaryFd = 0;
                session.shareSrcWidth = 0;
                session.shareSrcHeight = 0;
                session.shareSrcFormat = 0;

                RemoteCallbackList<IShareSrcCallback> callbacks = session.shareSrcCallbacks;
                if (callbacks != null) {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; ++i) {
                        try {
                            callbacks.getBroadcastItem(i).onShareSrcClosed();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onShareYUVOpened(DvrDevice device,
                ParcelFileDescriptor fd, int len, int count, int width, int height, int fps) {
            // Same bookkeeping as onShareSrcOpened for the YUV share, with getShareYuvFd preferred
            // over the event's fd.
            int deviceId = device.getId();
            DvrSession session = getSession(deviceId);
            if (session != null) {
                session.shareYUVOpened = true;
                session.shareYUVPrimaryFd = len;
                session.shareYUVSecondaryFd = count;
                session.shareYUVWidth = width;
                session.shareYUVHeight = height;
                session.shareYUVFormat = fps;

                RemoteCallbackList<IShareYUVCallback> callbacks = session.shareYUVCallbacks;
                if (callbacks != null) {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; ++i) {
                        try {
                            ParcelFileDescriptor pfd;
                            if (session.device instanceof RecordingDevice) {
                                pfd = ((RecordingDevice) session.device).getShareYuvFd();
                                if (pfd == null) {
                                    pfd = fd;
                                }
                            } else {
                                pfd = fd;
                            }
                            callbacks.getBroadcastItem(i).onShareYUVOpened(
                                    pfd, len, count, width, height, fps);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onShareYUVUpdated(DvrDevice device) {
            int deviceId = device.getId();
            DvrSession session = getSession(deviceId);
            if (session != null) {
                RemoteCallbackList<IShareYUVCallback> callbacks = session.shareYUVCallbacks;
                if (callbacks != null) {
                    // As with the source share, when no client is registered the device is asked
                    // to refreshShareYuv instead of a broadcast.
                    int n = callbacks.beginBroadcast();
                    if (n > 0) {
                        for (int i = 0; i < n; ++i) {
                            try {
                                callbacks.getBroadcastItem(i).onShareYUVUpdated();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        session.device.refreshShareYuv();
                    }
                    callbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onShareYUVClosed(DvrDevice device) {
            int deviceId = device.getId();
            DvrSession session = getSession(deviceId);
            if (session != null) {
                // Resets the YUV share state as onShareSrcClosed does, while keeping the callbacks
                // registered.
                session.shareYUVHashes.clear();
                session.shareYUVOpened = false;
                session.shareYUVPrimaryFd = 0;
                session.shareYUVSecondaryFd = 0;
                session.shareYUVWidth = 0;
                session.shareYUVHeight = 0;
                session.shareYUVFormat = 0;

                RemoteCallbackList<IShareYUVCallback> callbacks = session.shareYUVCallbacks;
                if (callbacks != null) {
                    int n = callbacks.beginBroadcast();
                    for (int i = 0; i < n; ++i) {
                        try {
                            callbacks.getBroadcastItem(i).onShareYUVClosed();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onGSensorStatus(DvrDevice device, float x, float y, float z) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onGSensorStatus(x, y, z);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onDvrRecording(DvrDevice device, int on, int timeout) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onDvrRecording(on, timeout);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onFirmwareVersion(DvrDevice device, String message) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onFirmwareVersion(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onFirmwareEdition(DvrDevice device, String message) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onFirmwareEdition(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onSized(DvrDevice device, int originWidth, int originHeight) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onSized(originWidth, originHeight);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onException(DvrDevice device) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onException();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onSettings(DvrDevice device, DvrSettings s) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onSettings(s);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        }

        @Override
        public void onStatus(DvrDevice device, DvrStatus status) {
            RemoteCallbackList<IDvrServiceCallback> callbacks = getCallbacks(DvrService.this, device.getId());
            if (callbacks != null) {
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; ++i) {
                    try {
                        callbacks.getBroadcastItem(i).onStatus(status);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }

            // A status report can change isSync or isGpsEnable, which refreshSyncState reads.
            // Every status event therefore restarts a one-second debounce before sync is
            // re-evaluated, and a burst of status events collapses into one refresh.
            handler.removeMessages(MSG_WHAT_REFRESH_SYNCED);
            handler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_SYNCED, 1000);
        }
    };
    //endregion

    //region location sync helper
    public LocationSyncHelper locationHelper;
    /**
     * Both methods push the new values to every session under lock, filtered by that session's
     * current status.
     */
    public LocationSyncHelper.LocationSyncListener locationSyncListener =
            new LocationSyncHelper.LocationSyncListener() {
                @Override
                public void onLocationChanged(double lng, double lat, float speed) {
                    synchronized (lock) {
                        int n = sessions.size();
                        for (int i = 0; i < n; ++i) {
                            DvrSession session = sessions.valueAt(i);
                            DvrStatus status = session.device.getStatus();
                            // Sessions whose status has not synced, or has GPS turned off, get no
                            // position.
                            if (status.isSync && status.isGpsEnable) {
                                session.device.syncGps(lng, lat, speed);
                            }
                        }
                    }
                }

                @Override
                public void onTimeChanged(int year, int month, int day,
                        int hour, int min, int sec) {
                    // The values come from LocationSyncHelper's syncTime with a 1-based month, and
                    // go only to sessions whose status reports isSync.
                    synchronized (lock) {
                        int n = DvrService.sessions.size();
                        for (int i = 0; i < n; ++i) {
                            DvrSession session = DvrService.sessions.valueAt(i);
                            DvrStatus status = session.device.getStatus();
                            if (status.isSync) {
                                session.device.syncTime(year, month, day, hour, min ,sec);
                            }
                        }
                    }
                }
            };

    /**
     * 定位同步（GPS相关）
     */
    public static final class LocationSyncHelper {
        /**
         * Used only to reach LOCATION_SERVICE when updates are started or stopped.
         */
        public Context context;
        public LocationSyncListener listener;
        /**
         * Counts TIME_TICK broadcasts. A sync runs when the count before the increment is a
         * multiple of 5, so counts 0, 5 and 10 sync, which is once every five minutes.
         */
        public int tickCount = 0;

        /**
         * At most one of these flags is true. refreshSyncState sets gpsActive when it registers
         * with the gps provider and networkActive for the network fallback, and stopUpdates clears
         * both.
         */
        public boolean gpsActive = false;
        public boolean networkActive = false;

        public LocationSyncHelper(Context context, LocationSyncListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Implemented by the service's locationSyncListener. The month arrives 1-based and speed
         * in kilometres per hour, as produced by syncTime and gpsListener below.
         */
        public static interface LocationSyncListener {
            public void onTimeChanged(int year, int month, int day, int hour, int min, int sec);
            public void onLocationChanged(double lng, double lat, float speed);
        }

        public static void stopUpdates(LocationSyncHelper helper) {
            // The same gpsListener serves both providers, so one removeUpdates call ends whichever
            // one is active.
            if (helper.gpsActive || helper.networkActive) {
                helper.gpsActive = false;
                helper.networkActive = false;
                LocationManager manager = (LocationManager) helper.context.getSystemService(
                        Context.LOCATION_SERVICE);
                manager.removeUpdates(helper.gpsListener);
            }
        }

        // 系统时间变更监听，用于对设备时间校准
        public final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A null action maps to the empty string, because a switch on a null String
                // throws. The empty string matches no case, so nothing happens.
                switch (action != null ? action : "") {
                    case Intent.ACTION_TIME_CHANGED: // 系统时间改变
                    case Intent.ACTION_TIMEZONE_CHANGED: // 系统时区改变
                        if (listener != null) {
                            // A time or zone change resyncs at once and resets the counter. The
                            // next tick, with count 0, syncs again, and the five-minute cycle
                            // restarts from there.
                            tickCount = 0;
                            syncTime();
                        }
                        break;
                    case Intent.ACTION_TIME_TICK: // 系统分钟广播
                        if (listener != null) {
                            // For example, after a reset the ticks see counts 0, 1, 2, 3, 4, 5 and
                            // sync on 0 and 5, that is on the first tick and five minutes later.
                            if (tickCount++ % 5 == 0) {
                                syncTime();
                            }
                        }
                        break;
                }
            }

            private void syncTime() {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR); // 年
                // Calendar.MONTH is zero-based, so January's 0 becomes 1 before it is passed on.
                int month = 1 + calendar.get(Calendar.MONTH); // 月
                int day = calendar.get(Calendar.DATE); // 日
                int hour = calendar.get(Calendar.HOUR_OF_DAY); // 时
                int min = calendar.get(Calendar.MINUTE); // 分
                int sec = calendar.get(Calendar.SECOND); // 秒
                int msc = calendar.get(Calendar.MILLISECOND); // 毫秒

                // This path sends the current second with no alignment to a second boundary,
                // unlike the handler's MSG_WHAT_FULL_SYNCED loop.
                listener.onTimeChanged(year, month, day, hour, min, sec);
            }
        };

        public final LocationListener gpsListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null && listener != null) {
                    double lng = location.getLongitude();
                    double lat = location.getLatitude();
                    // getSpeed is in metres per second, and multiplying by 3.6 gives kilometres
                    // per hour; for example, 10 m/s becomes 36 km/h.
                    float speed = 3.6f * location.getSpeed();
                    listener.onLocationChanged(lng, lat, speed);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
    }
    //endregion

    //region session
    public static final class DvrSession {
        /**
         * Set to null by closeSession. Other code reads it from sessions still in the map and
         * calls it without a null check.
         */
        public DvrDevice device;

        /**
         * Clients registered through registerCallback. Every forwarding method of the
         * DeviceEventListener broadcasts to this list.
         */
        public RemoteCallbackList<IDvrServiceCallback> infoCallbacks;

        //region share
        public RemoteCallbackList<IShareSrcCallback> shareSrcCallbacks;
        /**
         * Binder hashCodes of registered share-source clients. They are used to skip duplicate
         * registrations and to decide whether an unregister acts, and they are cleared when the
         * share closes.
         */
        public HashSet<Integer> shareSrcHashes;

        /**
         * Set by onShareSrcOpened and cleared by onShareSrcClosed. While true, addShareSrcCallback
         * replays the stored values below to a new client.
         */
        public boolean shareSrcOpened;
        /**
         * Stores the len argument of the last onShareSrcOpened, and is 0 when the share is closed.
         */
        public int shareSrcPrimaryFd;
        /**
         * Stores the count argument of the last onShareSrcOpened.
         */
        public int shareSrcSecondaryFd;
        public int shareSrcWidth;
        public int shareSrcHeight;
        /**
         * Stores the fps argument of the last onShareSrcOpened.
         */
        public int shareSrcFormat;

        /**
         * Clients of the YUV share, with the same lifecycle as shareSrcCallbacks.
         */
        public RemoteCallbackList<IShareYUVCallback> shareYUVCallbacks;
        public HashSet<Integer> shareYUVHashes;

        /**
         * YUV counterparts of the source-share fields. onShareYUVOpened fills them with len,
         * count, width, height and fps, and they are zeroed on close.
         */
        public boolean shareYUVOpened;
        public int shareYUVPrimaryFd;
        public int shareYUVSecondaryFd;
        public int shareYUVWidth;
        public int shareYUVHeight;
        public int shareYUVFormat;
        //endregion

        public HashSet<String> clientKeys;

        /**
         * Every list and set is created here, so later code never null-checks them. Only the
         * device comes from outside.
         */
        public DvrSession(DvrDevice device) {
            this.device = device;

            this.infoCallbacks = new RemoteCallbackList<>();

            this.shareSrcCallbacks = new RemoteCallbackList<>();
            this.shareSrcHashes = new HashSet<>();

            this.shareYUVCallbacks = new RemoteCallbackList<>();
            this.shareYUVHashes = new HashSet<>();

            this.clientKeys = new HashSet<>();
        }

        public static void closeSession(DvrSession session) {
            // device is nulled after destroy, so a second closeSession on the same object does not
            // destroy it twice. kill unregisters every callback and stops the list from accepting
            // new ones.
            if (session.device != null) {
                session.device.destroy();
                session.device = null;
            }
            session.infoCallbacks.kill();

            session.shareSrcCallbacks.kill();
            session.shareYUVCallbacks.kill();

            session.shareSrcHashes.clear();
            session.shareSrcOpened = false;
            session.shareSrcPrimaryFd = 0;
            session.shareSrcSecondaryFd = 0;
            session.shareSrcWidth = 0;
            session.shareSrcHeight = 0;
            session.shareSrcFormat = 0;

            session.shareYUVHashes.clear();
            session.shareYUVOpened = false;
            session.shareYUVPrimaryFd = 0;
            session.shareYUVSecondaryFd = 0;
            session.shareYUVWidth = 0;
            session.shareYUVHeight = 0;
            session.shareYUVFormat = 0;

            session.clientKeys.clear();
        }

        public static void addShareSrcCallback(DvrSession session,
                IShareSrcCallback callback) throws RemoteException {
            // Deduplicates by binder hashCode, so a client that registers twice is added once. A
            // repeat registration does nothing here, though the caller still restarts sharing.
            int h = callback.asBinder().hashCode();
            if (!session.shareSrcHashes.contains(h)) {
                session.shareSrcHashes.add(h);
                session.shareSrcCallbacks.register(callback);

                // A client joining while the share is already open is brought up to date at once,
                // but only for a RecordingDevice that currently has a descriptor. Otherwise the
                // client waits for the next onShareSrcOpened broadcast.
                if (session.shareSrcOpened) {
                    if (session.device instanceof RecordingDevice) {
                        ParcelFileDescriptor fd = ((RecordingDevice) session.device).getShareSrcFd();
                        if (fd != null) {
                            callback.onShareSrcOpened(fd, session.shareSrcPrimaryFd,
                                    session.shareSrcSecondaryFd, session.shareSrcWidth,
                                    session.shareSrcHeight, session.shareSrcFormat);
                        }
                    }
                }
            }
        }

        public static void addShareYUVCallback(DvrSession session,
                IShareYUVCallback callback) throws RemoteException {
            // YUV counterpart of addShareSrcCallback, keyed by shareYUVHashes and replaying
            // getShareYuvFd.
            int h = callback.asBinder().hashCode();
            if (!session.shareYUVHashes.contains(h)) {
                session.shareYUVHashes.add(h);
                session.shareYUVCallbacks.register(callback);

                if (session.shareYUVOpened) {
                    if (session.device instanceof RecordingDevice) {
                        ParcelFileDescriptor fd = ((RecordingDevice) session.device).getShareYuvFd();
                        if (fd != null) {
                            callback.onShareYUVOpened(fd, session.shareYUVPrimaryFd,
                                    session.shareYUVSecondaryFd, session.shareYUVWidth,
                                    session.shareYUVHeight, session.shareYUVFormat);
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region helper
    public static boolean hasNoSessions(DvrService service) {
        // Read under lock because binder threads and the handler change the map.
        synchronized (lock) {
            return sessions.size() == 0;
        }
    }

    /**
     * 获取（打开）会话
     * @param service 服务
     * @param name 设备名
     * @return 会话
     */
    public static DvrSession getOrCreateSession(DvrService service, String name) {
        // The lookup, device creation and open all run under lock, so two callers asking for the
        // same name cannot both open a device.
        synchronized (lock) {
            // The lookup key is name.hashCode(). A new session is stored under the id
            // pendingDevice reports after opening, and later calls reach it through that id.
            int k = name.hashCode();
            DvrSession session = service.sessions.get(k);
            if (session == null) {
                if (service.pendingDevice == null) {
                    // A DeviceThread builds the device on its own thread. The double check around
                    // wait avoids blocking when the thread has already set device, and depends on
                    // the thread notifying thread.lock once it does.
                    RecordingDevice.DeviceThread thread =
                            new RecordingDevice.DeviceThread(service.eventListener, null);
                    thread.start();
                    // 等待线程创建设备
                    if (thread.device == null) {
                        synchronized (thread.lock) {
                            if (thread.device == null) {
                                try {
                                    thread.lock.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                    service.pendingDevice = thread.device;
                }

                // If open fails, the device stays pending and null is returned. The next call then
                // retries open with the same device instead of creating another thread.
                if (service.pendingDevice.open(name)) {
                    k = service.pendingDevice.getId();
                    session = new DvrSession(service.pendingDevice);
                    service.sessions.append(k, session);
                    service.pendingDevice = null;
                }
            }

            return session;
        }
    }

    public static DvrDevice getDevice(DvrService service, int deviceId) {
        DvrSession session = service.getSession(deviceId);
        return session == null ? null : session.device;
    }

    public static RemoteCallbackList<IDvrServiceCallback> getCallbacks(
            DvrService service, int deviceId) {
        DvrSession session = service.getSession(deviceId);
        return session == null ? null : session.infoCallbacks;
    }

    /**
     * Takes lock itself and is also called from blocks that already hold it. Java monitors are
     * reentrant, so that nesting cannot deadlock.
     */
    public final DvrSession getSession(int deviceId) {
        synchronized (lock) {
            return DvrService.sessions.get(deviceId);
        }
    }

    /**
     * 处理延时更新定位同步状态
     */
    public static void refreshSyncState(DvrService service) {
        // hasSyncTime is true whenever any session exists. hasSyncGps needs at least one session
        // whose status has both isSync and isGpsEnable set. Both are computed under lock, and
        // LocationManager is called after the lock is released.
        boolean hasSyncTime = false;
        boolean hasSyncGps = false;

        synchronized (lock) {
            int n = DvrService.sessions.size();
            if (n > 0) {
                hasSyncTime = true;
                for (int i = 0; i < n; ++i) {
                    DvrSession session = DvrService.sessions.valueAt(i);
                    DvrStatus status = session.device.getStatus();
                    if (status.isSync && status.isGpsEnable) {
                        hasSyncGps = true;
                        break;
                    }
                }
            }
        }

        if (service.locationHelper != null) {
            // Time sync starts the MSG_WHAT_FULL_SYNCED loop unless a proxy handles time or no
            // session exists. Otherwise pending loop messages are removed, which ends the loop
            // because each run reschedules itself.
            if (!service.syncTimeByProxy && hasSyncTime) {
                service.handler.sendEmptyMessage(MSG_WHAT_FULL_SYNCED);
            } else {
                service.handler.removeMessages(MSG_WHAT_FULL_SYNCED);
            }
            if (!service.syncGpsByProxy && hasSyncGps) {
                LocationSyncHelper helper = service.locationHelper;
                // Updates are requested only when gps is not already active. The gps provider is
                // tried first, and network is used only if it is enabled and not already active.
                // Both ask for a fix every 2000 ms with no minimum distance, delivered to
                // gpsListener.
                if (!helper.gpsActive) {
                    LocationManager manager = (LocationManager) helper.context.getSystemService(
                            Context.LOCATION_SERVICE);
                    // 优先使用GPS，否则退回网络定位
                    if (manager.isProviderEnabled("gps")) {
                        manager.requestLocationUpdates("gps", 2000L, 0.0f, helper.gpsListener);
                        helper.gpsActive = true;
                        helper.networkActive = false;
                    } else if (!helper.networkActive && manager.isProviderEnabled("network")) {
                        manager.requestLocationUpdates("network", 2000L, 0.0f, helper.gpsListener);
                        helper.gpsActive = false;
                        helper.networkActive = true;
                    }
                }
            } else {
                // When no GPS sync is needed, or a proxy supplies positions, any active provider
                // is released.
                LocationSyncHelper.stopUpdates(service.locationHelper);
            }
        }
    }
    //endregion

    //region handler
    private static final int MSG_WHAT_REMOVE_SESSION = 0;
    /**
     * Message codes for the handler. MSG_WHAT_REMOVE_SESSION carries the device id in arg1.
     */
    private static final int MSG_WHAT_REFRESH_SYNCED = 1;
    private static final int MSG_WHAT_FULL_SYNCED = 2;

    /**
     * The 850 to 900 ms window is wider than this polling step, so several polls normally fall
     * inside it unless the handler is delayed.
     */
    private static final int MSEC_FULL_SYNC_INTERVAL = 20; // 同步时间的空转轮询间隔，影响时间的精度
    /**
     * A gap larger than this between two checks means the loop was held up or the clock jumped,
     * and it triggers a fresh aligned sync.
     */
    private static final int MSEC_TIME_SYNC_RESETTING = 2000; // 同步时钟防干扰时间
    /**
     * Even with steady one-second checks, a full aligned sync is repeated once this long has
     * passed since the last one.
     */
    private static final int MSEC_TIME_SYNC_INTERVAL = 60 * 60 * 1000; // 时间同步间隔

    /**
     * Time of the last check in the full-sync loop. It is updated on every steady one-second pass
     * and on every sync.
     */
    public long lastTimeSyncMillis;
    /**
     * Time of the last aligned sync sent to the devices. It starts at 0, so the first check always
     * syncs.
     */
    public long lastFullSyncMillis;

    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that builds the service. All session removal and the time-sync loop run there.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_REMOVE_SESSION:
                    // Close and remove happen together under lock, so no binder call can see a
                    // session whose device is already null.
                    synchronized (lock) {
                        int deviceId = msg.arg1;
                        DvrSession session = getSession(deviceId);
                        if (session != null) {
                            DvrSession.closeSession(session);
                            sessions.remove(deviceId);
                        }
                    }

                    // After a removal, the remaining sessions decide whether time and GPS sync
                    // keep running.
                    if (locationHelper != null) {
                        refreshSyncState(DvrService.this);
                    }
                    break;
                case MSG_WHAT_REFRESH_SYNCED:
                    if (locationHelper != null) {
                        refreshSyncState(DvrService.this);
                    }
                    break;
                case MSG_WHAT_FULL_SYNCED:
                    // When neither the gap rule nor the hourly rule applies, the message only
                    // records the time and checks again in 1 s. When a sync is due, it polls every
                    // 20 ms until the millisecond part is between 850 and 900, then sends sec + 1,
                    // so the device reaches that second 100 to 150 ms later. For example, at
                    // 10:00:00.870 the devices get 10:00:01.
                    long mSec = System.currentTimeMillis();
                    // 距上次检查超过2秒或距上次校时超过1小时才重新校时
                    if (Math.abs(mSec - lastTimeSyncMillis) > MSEC_TIME_SYNC_RESETTING
                            || Math.abs(mSec - lastFullSyncMillis) > MSEC_TIME_SYNC_INTERVAL) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date(mSec));

                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int min = calendar.get(Calendar.MINUTE);
                        int sec = calendar.get(Calendar.SECOND);

                        int msec = calendar.get(Calendar.MILLISECOND);
                        if (msec >= 850 && msec <= 900) { // 850ms~900ms 之间校时
                            synchronized (lock) {
                                int n = DvrService.sessions.size();
                                if (n > 0) {
                                    for (int i = 0; i < n; ++i) {
                                        DvrSession session = DvrService.sessions.valueAt(i);
                                        session.device.syncTime(year, month, day,
                                                hour, min, sec + 1); // 校正到下一秒
                                    }
                                    Log.d("MyDvr", String.format("%04d-%02d-%02d %02d:%02d:%02d (%03d)",
                                            year, month, day, hour, min, sec, msec));
                                }
                            }
                            // Both stamps are set on a sync, so the following one-second passes
                            // stay on the steady branch until an hour has passed or a check runs
                            // late.
                            lastFullSyncMillis = lastTimeSyncMillis = mSec;
                            sendEmptyMessageDelayed(MSG_WHAT_FULL_SYNCED, 1000); // 秒级精度
                        } else {
                            // lastTimeSyncMillis is not touched while polling, so the condition
                            // stays true and polling continues until the window is hit.
                            sendEmptyMessageDelayed(MSG_WHAT_FULL_SYNCED, MSEC_FULL_SYNC_INTERVAL);
                        }
                    } else {
                        lastTimeSyncMillis = mSec;
                        sendEmptyMessageDelayed(MSG_WHAT_FULL_SYNCED, 1000);
                    }
                    break;
            }
        }
    };
    //endregion

    public BroadcastReceiver sleepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the two car sleep actions change the flag. Any other action leaves it unchanged
            // but is still logged.
            if ("android.car.action.ENTER_SLEEP".equals(action)) {
                sleeping = true;
            } else if ("android.car.action.EXIT_SLEEP".equals(action)) {
                sleeping = false;
            }

            Log.i("MyDvr", action + " isSleeping: " + sleeping);
        }
    };
}
