/*
 * STAND-IN for the dash-cam hardware: the USB recorder with a TF card that DvrService drives. No
 * camera is attached here. Its TF card is a folder on this machine, and it does each command for
 * real on that folder and its own state: recording appends to a new file (one line of device time
 * and GPS a second), snapshots, lists, locks and unlocks (renames as MediaItem names them),
 * deletes, downloads (copies), plays a file back with progress, formats (empties the folder). Its
 * frames are a plain test pattern (eight grey bars) of the asked size, drawn on the bound surfaces
 * and put in files that stand in for the shared YUV/Src memory. It fires the DeviceEventListener
 * callbacks from its own thread, as the device's thread would.
 *
 * Hooks for tests and the start command (system properties read at start, or the static setters):
 *   dvr.tf.dir        the TF card folder (default <java.io.tmpdir>/dvr_tf)      setTfDir(File)
 *   dvr.tf.inserted   false: no card in the slot                               setTfInserted(boolean)
 *   dvr.record.auto   true: records as soon as it is opened, as dash-cams do   setAutoRecord(boolean)
 *   unplug and plug the camera                                                 setAttached(boolean)
 *   dvr.kind          its kind, DvrStatus.deviceType (default 0; 1: ISP to tune, downloads to the head unit)  setKind(int)
 *   dvr.cameras       its cameras (default 1; 2: DvrStatus.isMulti, position 1 is the rear camera,
 *                     whose files on the card end in R before the dot: MOVI0005R.mp4)  setCameras(int)
 *   what the camera sees: an I420 frame of the shared size, null for the pattern  setPicture(byte[])
 */
package dvr.core.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs writeData's commands, its ticks and its share changes as messages on the Handler of its own
 * Looper thread, which DeviceThread sets up, so those calls return at once and the listener hears
 * the outcome later from that thread. The static hooks reach each open device through the devices
 * list, which open adds to and destroy removes from. Recording and playback repost a Runnable
 * every second, frames every 1000 / FPS ms, and the download step at once until its read ends.
 * Each of them stops once the file or stream it works on is cleared or nothing is left to draw.
 */
public class RecordingDevice extends DvrDevice {
    //region hooks
    public static volatile File tfDir = new File(System.getProperty("dvr.tf.dir",
            new File(System.getProperty("java.io.tmpdir"), "dvr_tf").getPath()));
    public static volatile boolean tfInserted = !"false".equals(System.getProperty("dvr.tf.inserted"));
    public static volatile boolean autoRecord = "true".equals(System.getProperty("dvr.record.auto"));
    public static volatile boolean attached = true;
    public static volatile int kind = Integer.getInteger("dvr.kind", 0);
    public static volatile int cameras = Integer.getInteger("dvr.cameras", 1);
    public static volatile byte[] picture;

    static final List<RecordingDevice> devices = new CopyOnWriteArrayList<>();

    public static void setTfDir(File dir) {
        tfDir = dir;
    }

    public static void setTfInserted(boolean inserted) {
        tfInserted = inserted;
        for (RecordingDevice device : devices) {
            device.handler.post(device::checkCard);
        }
    }

    public static void setAutoRecord(boolean on) {
        autoRecord = on;
    }

    /**
     * For the devices opened from now on.
     */
    public static void setKind(int kind) {
        RecordingDevice.kind = kind;
    }

    /**
     * For the devices opened from now on.
     */
    public static void setCameras(int count) {
        cameras = count;
    }

    /**
     * Unplugging closes the open devices; while unplugged none opens.
     */
    public static void setAttached(boolean on) {
        attached = on;
        if (!on) {
            for (RecordingDevice device : devices) {
                device.destroy();
            }
        }
    }

    /**
     * The shared frames show the picture from now on (the surfaces keep the pattern).
     */
    public static void setPicture(byte[] i420) {
        picture = i420;
        for (RecordingDevice device : devices) {
            device.handler.post(() -> {
                File file = device.yuvFile;
                if (file != null && i420 != null && file.length() == i420.length) {
                    write(file, i420);
                }
            });
        }
    }
    //endregion

    static final int FRAME_WIDTH = 1280;
    static final int FRAME_HEIGHT = 720;
    static final int FPS = 25;
    static final int CHUNK = 64; // bytes of recording per second
    static final int SOS_SECONDS = 10;
    static final Pattern MEDIA = Pattern.compile("(MOVI|LOCK|MOV|LOK|IMG)([0-9]{4,5})(R?)\\..*");

    final DvrEvents.DeviceEventListener listener;
    final Handler handler;
    final File cardDir;
    String firmware = "RD-1.0";
    volatile long clockOffset;
    volatile double longitude, latitude;
    volatile float speed;

    File recordFile;
    int recordSeconds;
    int sosLeft;

    File playFile;
    int playPosition, playTotal;
    boolean playPaused;

    InputStream downloadIn;
    OutputStream downloadOut;
    String downloadPath;
    long downloadDone, downloadTotal;

    final Map<Integer, Surface> surfaces = new ConcurrentHashMap<>();
    File yuvFile, srcFile;

    public RecordingDevice(DvrEvents.DeviceEventListener listener, Handler handler, File cardDir) {
        this.listener = listener;
        this.handler = handler;
        this.cardDir = cardDir;
        config.isSync = true;
        settings.isSync = true;
        settings.recordTime = 1;
        settings.brightness = 50;
        settings.gSensorSensitivity = 1;
        settings.bright = settings.brightDefault = 128;
        settings.contrast = settings.contrastDefault = 128;
        settings.saturation = settings.saturationDefault = 128;
        settings.chroma = settings.chromaDefault = 128;
        settings.isLoadedDefault = true;
        settings.voiceStatus = 1;
        settings.voiceBeep = 1;
        status.isSync = true;
        status.isResolutionVal = true;
        status.resolutionVal = 0;
    }

    /**
     * The device's thread: creates the device on its Looper, then wakes whoever waits on lock.
     */
    public static class DeviceThread extends Thread {
        public final Object lock = new Object();
        public volatile RecordingDevice device;
        final DvrEvents.DeviceEventListener listener;
        final File cardDir;

        /**
         * @param cardDir the TF card folder; null for the hooks' tfDir
         */
        public DeviceThread(DvrEvents.DeviceEventListener listener, File cardDir) {
            super("RecordingDevice");
            this.listener = listener;
            this.cardDir = cardDir;
        }

        @Override
        public void run() {
            Looper.prepare();
            synchronized (lock) {
                device = new RecordingDevice(listener, new Handler(Looper.myLooper()), cardDir);
                lock.notifyAll();
            }
            Looper.loop();
        }
    }

    //region open and close
    @Override
    public boolean open(String name) {
        if (!attached) {
            return false;
        }
        this.name = name;
        id = name.hashCode();
        width = FRAME_WIDTH;
        height = FRAME_HEIGHT;
        status.isTfExist = card();
        status.isAudioEnable = config.isAudioEnable;
        status.isGpsEnable = config.isGpsEnable;
        status.position = config.position;
        status.deviceType = kind;
        status.isMulti = getCount() > 1;
        opened = true;
        devices.add(this);
        if (autoRecord) {
            handler.post(() -> startRecord(false));
        }
        return true;
    }

    @Override
    public void destroy() {
        devices.remove(this);
        handler.post(() -> {
            if (opened) {
                handler.removeCallbacksAndMessages(null);
                finishDownload(false);
                closeShares();
                surfaces.clear();
                recordFile = playFile = null;
                status.isRecording = status.isSosRecording = status.isPlayback = false;
                opened = false;
                listener.onStateChanged(this);
            }
            handler.getLooper().quitSafely();
        });
    }

    File dir() {
        return cardDir != null ? cardDir : tfDir;
    }

    boolean card() {
        File dir = dir();
        return tfInserted && (dir.isDirectory() || dir.mkdirs());
    }

    void checkCard() {
        boolean present = card();
        if (opened && present != status.isTfExist) {
            status.isTfExist = present;
            if (!present && status.isRecording) {
                stopRecording();
            } else {
                listener.onStatus(this, status);
            }
        }
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }
    //endregion

    //region commands
    @Override
    public void writeData(int cmd, int arg, byte[] data) {
        handler.post(() -> command(cmd, arg,
                data == null ? null : new String(data, StandardCharsets.UTF_8)));
    }

    void command(int cmd, int arg, String text) {
        DvrCommand command = DvrCommand.get(cmd);
        if (command == null || !opened) {
            listener.onException(this);
            return;
        }
        switch (command) {
            case QUERY:
                listener.onSettings(this, settings);
                listener.onStatus(this, status);
                break;
            case RECORD:
                if (arg != 0) {
                    startRecord(false);
                } else {
                    stopRecording();
                }
                break;
            case SOS_RECORD:
                startRecord(true);
                break;
            case SNAPSHOT:
                snapshot();
                break;
            case LOAD_PLAYBACK:
                if (!card()) {
                    listener.onLoadPlaybackError(this, 1);
                    break;
                }
                status.isPlayback = true;
                listener.onLoadPlaybackPrepared(this, arg);
                listener.onMediaList(this, arg, list(arg));
                listener.onStatus(this, status);
                break;
            case EXIT_PLAYBACK:
                stopPlay();
                status.isPlayback = false;
                listener.onLoadPlaybackExit(this, 0);
                listener.onStatus(this, status);
                break;
            case LOCK:
            case UNLOCK: {
                MediaItem item = new MediaItem();
                item.name = text;
                if (command == DvrCommand.LOCK) {
                    item.lock();
                } else {
                    item.unlock();
                }
                File file = new File(dir(), text);
                if (card() && file.isFile() && file.renameTo(new File(dir(), item.name))) {
                    if (file.equals(recordFile)) {
                        recordFile = new File(dir(), item.name);
                    }
                    listener.onCmdAny(this, command);
                } else {
                    listener.onBroken(this, text);
                }
                break;
            }
            case DELETE:
                if (card() && new File(dir(), text).delete()) {
                    listener.onCmdAny(this, command);
                } else {
                    listener.onBroken(this, text);
                }
                break;
            case DOWNLOAD:
                download(text);
                break;
            case RESOLUTION:
                if (arg != 10) {
                    status.resolutionVal = arg;
                }
                listener.onCmdAny(this, command);
                listener.onStatus(this, status);
                break;
            case PLAY:
                play(text);
                break;
            case PAUSE:
                if (playFile != null) {
                    playPaused = !playPaused;
                    handler.removeCallbacks(playTick);
                    if (playPaused) {
                        listener.onPlaybackPaused(this);
                    } else {
                        handler.postDelayed(playTick, 1000);
                        listener.onPlaybackStarted(this);
                    }
                }
                break;
            case STOP_PLAY:
                stopPlay();
                break;
            case SEEK:
                if (playFile != null) {
                    playPosition = Math.max(0, Math.min(arg, playTotal));
                    listener.onPlaybackPlaying(this, playPosition, playTotal);
                }
                break;
            case FORMAT_TF:
                if (!card()) {
                    listener.onException(this);
                    break;
                }
                if (status.isRecording) {
                    stopRecording();
                }
                listener.onFormatTFPrepared(this);
                File[] files = dir().listFiles();
                for (File file : files == null ? new File[0] : files) {
                    delete(file);
                }
                listener.onFormatTFCompletion(this);
                listener.onStatus(this, status);
                break;
            case MIRROR:
                config.isMirror = arg != 0;
                listener.onInitialized(this);
                listener.onCmdAny(this, command);
                break;
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    List<MediaItem> list(int position) {
        List<MediaItem> items = new ArrayList<>();
        String[] names = dir().list();
        if (names == null) {
            return items;
        }
        Arrays.sort(names);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (String name : names) {
            Matcher m = MEDIA.matcher(name);
            if (m.matches() && m.group(3).isEmpty() == (position == 0)) {
                MediaItem item = new MediaItem();
                item.position = position;
                item.index = items.size();
                item.name = name;
                item.datetime = format.format(new Date(new File(dir(), name).lastModified()));
                item.isLock = m.group(1).startsWith("LO");
                item.type = "IMG".equals(m.group(1)) ? 0x8000 : "LOK".equals(m.group(1)) ? 0x4000 : 0;
                items.add(item);
            }
        }
        return items;
    }

    int nextIndex() {
        int max = 0;
        String[] names = dir().list();
        for (String name : names == null ? new String[0] : names) {
            Matcher m = MEDIA.matcher(name);
            if (m.matches()) {
                max = Math.max(max, Integer.parseInt(m.group(2)));
            }
        }
        return max + 1;
    }

    File newFile(String prefix, String suffix) {
        return new File(dir(), String.format(Locale.US, "%s%04d%s", prefix, nextIndex(), suffix));
    }
    //endregion

    //region recording
    void startRecord(boolean sos) {
        if (!card()) {
            listener.onDvrRecording(this, 0, 0);
            listener.onStatus(this, status);
            return;
        }
        if (sos) {
            sosLeft = SOS_SECONDS;
            status.isSosRecording = true;
            newSegment("LOCK");
        } else if (!status.isRecording) {
            newSegment("MOVI");
        }
        status.isRecording = true;
        handler.removeCallbacks(recordTick);
        handler.postDelayed(recordTick, 1000);
        listener.onDvrRecording(this, 1, 0);
        listener.onStatus(this, status);
    }

    void stopRecording() {
        handler.removeCallbacks(recordTick);
        recordFile = null;
        status.isRecording = status.isSosRecording = false;
        listener.onDvrRecording(this, 0, 0);
        listener.onStatus(this, status);
    }

    void newSegment(String prefix) {
        recordFile = newFile(prefix, ".mp4");
        recordSeconds = 0;
        writeChunk();
    }

    void writeChunk() {
        String line = String.format(Locale.US, "%s %.6f %.6f %.1f",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now())),
                longitude, latitude, speed);
        byte[] chunk = Arrays.copyOf(line.getBytes(StandardCharsets.UTF_8), CHUNK);
        Arrays.fill(chunk, Math.min(line.length(), CHUNK - 1), CHUNK - 1, (byte) ' ');
        chunk[CHUNK - 1] = '\n';
        try (FileOutputStream out = new FileOutputStream(recordFile, true)) {
            out.write(chunk);
        } catch (IOException e) {
            stopRecording();
            return;
        }
        recordFile.setLastModified(now());
        recordSeconds++;
    }

    final Runnable recordTick = new Runnable() {
        @Override
        public void run() {
            if (recordFile == null) {
                return;
            }
            if (sosLeft > 0 && --sosLeft == 0) {
                status.isSosRecording = false;
                newSegment("MOVI");
                listener.onStatus(RecordingDevice.this, status);
            } else if (recordSeconds >= Math.max(1, settings.recordTime) * 60) {
                newSegment(recordFile.getName().startsWith("LO") ? "LOCK" : "MOVI");
            } else {
                writeChunk();
            }
            if (recordFile != null) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    void snapshot() {
        if (!card()) {
            listener.onException(this);
            return;
        }
        File file = newFile("IMG", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawPattern(new Canvas(bitmap), width, height);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            listener.onCmdAny(this, DvrCommand.SNAPSHOT, toData(file.getName()));
        } catch (IOException e) {
            listener.onException(this);
        }
        bitmap.recycle();
    }
    //endregion

    //region download
    void download(String text) {
        finishDownload(false);
        if (text == null) {
            return;
        }
        String[] parts = text.split("\n", 2);
        String path = parts.length > 1 ? parts[1] : null;
        File from = new File(dir(), parts[0]);
        if (path == null || !card() || !from.isFile()) {
            listener.onDownloadFileError(this, path);
            return;
        }
        File to = new File(path);
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        try {
            downloadIn = new FileInputStream(from);
            downloadOut = new FileOutputStream(to);
        } catch (IOException e) {
            if (downloadIn != null) {
                try {
                    downloadIn.close();
                } catch (IOException ignored) {
                    // only read from
                }
                downloadIn = null;
            }
            listener.onDownloadFileError(this, path);
            return;
        }
        downloadPath = path;
        downloadDone = 0;
        downloadTotal = from.length();
        listener.onDownloadFilePrepared(this, path);
        handler.post(downloadStep);
    }

    final Runnable downloadStep = new Runnable() {
        @Override
        public void run() {
            if (downloadIn == null) {
                return;
            }
            try {
                byte[] buffer = new byte[64 * 1024];
                int n = downloadIn.read(buffer);
                if (n < 0) {
                    finishDownload(true);
                    return;
                }
                downloadOut.write(buffer, 0, n);
                downloadDone += n;
                listener.onDownloadFileProgress(RecordingDevice.this, (int) downloadDone, (int) downloadTotal);
                handler.post(this);
            } catch (IOException e) {
                finishDownload(false);
            }
        }
    };

    /**
     * Ends the download under way: completed, or failed (cancelled) and its file removed.
     */
    void finishDownload(boolean done) {
        if (downloadPath == null) {
            return;
        }
        try {
            downloadIn.close();
            downloadOut.close();
        } catch (IOException e) {
            done = false;
        }
        String path = downloadPath;
        downloadIn = null;
        downloadOut = null;
        downloadPath = null;
        handler.removeCallbacks(downloadStep);
        if (done) {
            listener.onDownloadFileCompletion(this, path);
        } else {
            new File(path).delete();
            listener.onDownloadFileError(this, path);
        }
    }
    //endregion

    //region playback
    void play(String name) {
        stopPlay();
        File file = new File(dir(), name);
        if (!card() || !file.isFile()) {
            listener.onLoadPlaybackError(this, 2);
            return;
        }
        playFile = file;
        playPosition = 0;
        playTotal = (int) Math.max(1, file.length() / CHUNK);
        playPaused = false;
        handler.postDelayed(playTick, 1000);
        listener.onPlaybackStarted(this);
    }

    void stopPlay() {
        handler.removeCallbacks(playTick);
        if (playFile != null) {
            playFile = null;
            listener.onPlaybackStopped(this);
        }
    }

    final Runnable playTick = new Runnable() {
        @Override
        public void run() {
            if (playFile == null || playPaused) {
                return;
            }
            playPosition++;
            listener.onPlaybackPlaying(RecordingDevice.this, playPosition, playTotal);
            if (playPosition >= playTotal) {
                stopPlay();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    //endregion

    //region frames
    /**
     * One I420 frame: eight grey bars, from white to black, left to right; neutral colour.
     */
    static byte[] frame(int width, int height) {
        if (picture != null && picture.length == width * height * 3 / 2) {
            return picture;
        }
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                frame[y * width + x] = (byte) barLuma(x * 8 / width);
            }
        }
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    static int barLuma(int bar) {
        return 235 - bar * 219 / 7;
    }

    static void drawPattern(Canvas canvas, int width, int height) {
        Paint paint = new Paint();
        for (int bar = 0; bar < 8; ++bar) {
            int v = (barLuma(bar) - 16) * 255 / 219;
            paint.setColor(Color.rgb(v, v, v));
            canvas.drawRect(bar * width / 8f, 0, (bar + 1) * width / 8f, height, paint);
        }
    }

    final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            if (!opened || !enabled) {
                return;
            }
            for (Surface surface : surfaces.values()) {
                if (surface.isValid()) {
                    try {
                        Canvas canvas = surface.lockCanvas(null);
                        drawPattern(canvas, canvas.getWidth(), canvas.getHeight());
                        surface.unlockCanvasAndPost(canvas);
                    } catch (IllegalArgumentException | Surface.OutOfResourcesException e) {
                        surfaces.values().remove(surface);
                    }
                }
            }
            if (yuvFile != null) {
                listener.onShareYUVUpdated(RecordingDevice.this);
            }
            if (srcFile != null) {
                listener.onShareSrcUpdated(RecordingDevice.this);
            }
            if (!surfaces.isEmpty() || yuvFile != null || srcFile != null) {
                handler.postDelayed(this, 1000 / FPS);
            }
        }
    };

    void startFrames() {
        handler.removeCallbacks(frameTick);
        handler.post(frameTick);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        startFrames();
    }

    @Override
    public void bindSurface(int key, Surface surface) {
        surfaces.put(key, surface);
        handler.post(() -> listener.onSized(this, width, height));
        startFrames();
    }

    @Override
    public void unbindSurface(int key) {
        surfaces.remove(key);
    }

    static File shareFile(String prefix, int width, int height) {
        try {
            File file = File.createTempFile(prefix, ".yuv");
            return write(file, frame(width, height)) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    static boolean write(File file, byte[] frame) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(frame);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void startShareYuv(int width, int height) {
        handler.post(() -> {
            if (yuvFile == null && opened && (yuvFile = shareFile("share_yuv", width, height)) != null) {
                listener.onShareYUVOpened(this, null, ImageFormat.YUV_420_888, width, width, height, FPS);
                startFrames();
            }
        });
    }

    @Override
    public void startShareSrc(int width, int height) {
        handler.post(() -> {
            if (srcFile == null && opened && (srcFile = shareFile("share_src", width, height)) != null) {
                listener.onShareSrcOpened(this, null, ImageFormat.NV21, width, width, height, FPS);
                startFrames();
            }
        });
    }

    @Override
    public void refreshShareYuv() {
        handler.post(() -> {
            if (yuvFile != null) {
                yuvFile.delete();
                yuvFile = null;
                listener.onShareYUVClosed(this);
            }
        });
    }

    @Override
    public void refreshShareSrc() {
        handler.post(() -> {
            if (srcFile != null) {
                srcFile.delete();
                srcFile = null;
                listener.onShareSrcClosed(this);
            }
        });
    }

    void closeShares() {
        if (yuvFile != null) {
            yuvFile.delete();
            yuvFile = null;
            listener.onShareYUVClosed(this);
        }
        if (srcFile != null) {
            srcFile.delete();
            srcFile = null;
            listener.onShareSrcClosed(this);
        }
    }

    /**
     * A descriptor of the shared YUV frames for one client, null when none are shared.
     */
    public ParcelFileDescriptor getShareYuvFd() {
        return open(yuvFile);
    }

    public ParcelFileDescriptor getShareSrcFd() {
        return open(srcFile);
    }

    static ParcelFileDescriptor open(File file) {
        try {
            return file == null ? null : ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
    //endregion

    //region settings and the rest
    @Override
    public boolean setOption(String key, int value) {
        for (Object target : new Object[]{settings, config}) {
            try {
                java.lang.reflect.Field field = target.getClass().getField(key);
                if (field.getType() == boolean.class) {
                    field.setBoolean(target, value != 0);
                } else {
                    field.setInt(target, value);
                }
                status.isAudioEnable = config.isAudioEnable;
                status.isGpsEnable = config.isGpsEnable;
                status.position = config.position;
                handler.post(() -> {
                    if (target == config) {
                        listener.onInitialized(this);
                    }
                    listener.onSettings(this, settings);
                    listener.onStatus(this, status);
                });
                return true;
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                // not a field of this one
            }
        }
        return false;
    }

    @Override
    public void startRecording(int ref, int width, int height, int type, byte[] data, int length) {
        handler.post(() -> startRecord(false));
    }

    @Override
    public boolean hasPermission(String permission) {
        return attached;
    }

    @Override
    public void upgrade(String binFilename) {
        handler.post(() -> {
            File file = new File(binFilename == null ? "" : binFilename);
            if (!file.isFile()) {
                listener.onUpgradeError(this, 1, binFilename);
                return;
            }
            listener.onUpgradeReady(this);
            long total = file.length();
            for (long done = 0; done < total; done = Math.min(total, done + 64 * 1024)) {
                listener.onUpgradeUpload(this, (int) done, (int) total);
            }
            listener.onUpgradeUpload(this, (int) total, (int) total);
            listener.onUpgradeExecute(this);
            String name = file.getName();
            firmware = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            listener.onFirmwareVersion(this, firmware);
        });
    }

    @Override
    public void syncTime(int year, int month, int day, int hour, int min, int sec) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, min, sec);
        clockOffset = calendar.getTimeInMillis() - System.currentTimeMillis();
    }

    @Override
    public void syncGps(double longitude, double latitude, float speed) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
    }

    @Override
    public void reviewHistory(int position, long[] times, String source, String seq, String path) {
        handler.post(() -> {
            List<ReviewItem> items = new ArrayList<>();
            for (MediaItem media : card() ? list(position) : new ArrayList<MediaItem>()) {
                File file = new File(dir(), media.name);
                long time = file.lastModified();
                if (media.type == 0x8000 || (times != null && times.length > 1
                        && (time < times[0] || time > times[1]))) {
                    continue;
                }
                ReviewItem item = new ReviewItem();
                item.position = position;
                item.index = items.size();
                item.time = time;
                item.datetime = media.datetime;
                item.duration = (int) (file.length() / CHUNK);
                item.target = time + item.duration * 1000L;
                item.filename = media.name;
                items.add(item);
            }
            listener.onReviewHistoryBegin(this, position, source, seq, items.size());
            listener.onReviewHistoryList(this, position, source, seq, 0, items);
        });
    }

    @Override
    public String getTitle() {
        return "TF card recorder";
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public String resolveName(String path) {
        return path == null ? null : new File(path).getName();
    }

    @Override
    public String getPath() {
        return dir().getPath();
    }

    @Override
    public String getInfo() {
        return firmware;
    }

    @Override
    public int getCount() {
        return cameras;
    }
    //endregion
}
