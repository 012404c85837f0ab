/*
 * Shared base of a dash-cam: it keeps the state a subclass fills in (open flag, frame size,
 * config, settings, status) and turns high-level actions into writeData calls with a DvrCommand
 * code, an int argument and optional UTF-8 data. Subclasses supply the transport, surfaces, frame
 * sharing and recording. Answers arrive later through events, so each command method returns
 * before the device acts. The getters hand out the held objects themselves, so a caller changing
 * one changes the device's copy.
 */
package dvr.core.device;

import android.view.Surface;

import com.zallalor.coredvr.DvrConfig;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;

import java.nio.charset.StandardCharsets;

/**
 * One dash-cam, as both processes see it: in ":dvr" the device class that drives the camera, in
 * the main process app.dvr.client.DvrClient, which reaches the same camera through IDvrService.
 * Its id is the hashCode of its name. Commands go out as writeData with a {@link DvrCommand}; the
 * answers come back as events.
 */
public abstract class DvrDevice {
    //region state
    protected int id;
    protected String name;
    protected boolean opened;
    /**
     * Starts true, so a new device lets frames flow until setEnabled(false).
     */
    protected boolean enabled = true;
    protected int width;
    protected int height;
    /**
     * Created empty so the getters never return null before the first settings or status are
     * stored; isRecording reflects only the last status a subclass put here.
     */
    protected DvrConfig config = new DvrConfig();
    protected DvrSettings settings = new DvrSettings();
    protected DvrStatus status = new DvrStatus();

    public int getId() {
        return id;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * 0 closed, 1 opened.
     */
    public int getState() {
        // Derived from opened alone; this class keeps no other state value.
        return opened ? 1 : 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRecording() {
        return status.isRecording;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public DvrConfig getConfig() {
        return config;
    }

    public DvrSettings getSettings() {
        return settings;
    }

    public DvrStatus getStatus() {
        return status;
    }
    //endregion

    //region device
    public abstract boolean open(String name);

    public abstract void destroy();

    /**
     * Sends a command: its code, an int argument and its data (may be null).
     */
    public abstract void writeData(int cmd, int arg, byte[] data);

    /**
     * Shows the frames on a surface; key names the client.
     */
    public abstract void bindSurface(int key, Surface surface);

    public abstract void unbindSurface(int key);

    public abstract void startShareSrc(int width, int height);

    public abstract void startShareYuv(int width, int height);

    /**
     * Called when no one takes the shared frames any more.
     */
    public abstract void refreshShareSrc();

    public abstract void refreshShareYuv();

    /**
     * Frames flow only while enabled.
     */
    public abstract void setEnabled(boolean enabled);

    /**
     * Sets a field of DvrSettings or DvrConfig by its name; false for a name neither has.
     */
    public abstract boolean setOption(String key, int value);

    public abstract void startRecording(int ref, int width, int height, int type, byte[] data, int length);

    public abstract boolean hasPermission(String permission);

    public abstract void upgrade(String binFilename);

    public abstract void syncTime(int year, int month, int day, int hour, int min, int sec);

    public abstract void syncGps(double longitude, double latitude, float speed);

    /**
     * Lists the recordings made between times[0] and times[1] (milliseconds).
     */
    public abstract void reviewHistory(int position, long[] times, String source, String seq, String path);

    public abstract String getTitle();

    public abstract String getLabel();

    /**
     * The media name of a file path.
     */
    public abstract String resolveName(String path);

    /**
     * The folder of the TF card.
     */
    public abstract String getPath();

    public abstract String getInfo();

    /**
     * The number of cameras.
     */
    public abstract int getCount();
    //endregion

    //region commands
    public void sendCommand(int cmd, int arg) {
        // Commands without data go through here, so their data is always null.
        writeData(cmd, arg, null);
    }

    public void startRecord() {
        // Arg 1 starts and 0 stops, per RECORD; whether recording began is only known from a later
        // event.
        sendCommand(DvrCommand.RECORD.cmd, 1);
    }

    public void stopRecord() {
        sendCommand(DvrCommand.RECORD.cmd, 0);
    }

    public void sosRecord() {
        sendCommand(DvrCommand.SOS_RECORD.cmd, 0);
    }

    public void takeSnapshot() {
        sendCommand(DvrCommand.SNAPSHOT.cmd, 0);
    }

    public void formatTf() {
        sendCommand(DvrCommand.FORMAT_TF.cmd, 0);
    }

    public void loadPlayback(int position) {
        // The position goes out unchanged as the argument.
        sendCommand(DvrCommand.LOAD_PLAYBACK.cmd, position);
    }

    public void exitPlayback() {
        sendCommand(DvrCommand.EXIT_PLAYBACK.cmd, 0);
    }

    /**
     * The device renames the file; the item takes its new name at once.
     */
    public void lock(MediaItem item) {
        // The item's position is the argument and its current name the data; writeData must come
        // before item.lock, since the command has to carry the name from before the rename.
        writeData(DvrCommand.LOCK.cmd, item.position, toData(item.name));
        item.lock();
    }

    public void unlock(MediaItem item) {
        // Same order as lock: the name is sent before unlock changes it.
        writeData(DvrCommand.UNLOCK.cmd, item.position, toData(item.name));
        item.unlock();
    }

    public void delete(MediaItem item) {
        // Unlike lock and unlock, the item itself is left unchanged.
        writeData(DvrCommand.DELETE.cmd, item.position, toData(item.name));
    }

    /**
     * Copies the item to a local path; a null item cancels the download under way.
     */
    public void download(MediaItem item, String path) {
        // With a null item the argument is 0 and the data null, the DOWNLOAD cancel; otherwise the
        // data is name, newline, path, e.g. name a.mp4 and path /x give the bytes of "a.mp4\n/x".
        writeData(DvrCommand.DOWNLOAD.cmd, item == null ? 0 : item.position,
                item == null ? null : toData(item.name + "\n" + path));
    }

    public void play(MediaItem item) {
        writeData(DvrCommand.PLAY.cmd, item.position, toData(item.name));
    }

    public void togglePlayback() {
        // One command both pauses and resumes, so the device, not this call, decides which it
        // does.
        sendCommand(DvrCommand.PAUSE.cmd, 0);
    }

    public void stopPlayback() {
        sendCommand(DvrCommand.STOP_PLAY.cmd, 0);
    }

    public void seekTo(int second) {
        // Seconds, unlike the millisecond times of reviewHistory.
        sendCommand(DvrCommand.SEEK.cmd, second);
    }

    public static byte[] toData(String text) {
        // Non-ASCII characters take several bytes each, so the array may be longer than
        // text.length(); a null text throws.
        return text.getBytes(StandardCharsets.UTF_8);
    }
    //endregion
}
