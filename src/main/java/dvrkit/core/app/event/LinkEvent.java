/*
 * One class carries fifteen kinds, told apart by kind. arg1, arg2 and text mean only what the
 * constant's note gives and are left unread otherwise. ActivityStack sends kinds 0 to 2 to
 * MainEventListener screens and 3 to 14 to BaseActivity screens. Unlike other device events, a
 * LinkEvent never becomes onDeviceEvent.
 */
package dvrkit.core.app.event;

import dvr.core.device.DvrDevice;

/**
 * The service's events that DeviceEventListener has no method for: the link's own state, the
 * playback list, downloads and the playing of a file on the card. ActivityStack.dispatch hands
 * each kind to the screens' hook of that name.
 */
public final class LinkEvent {
	public static final int CONNECTING = 0;        // onDvrConnecting
	public static final int REFRESH = 1;           // onDvrRefresh
	public static final int FRAME_RATE = 2;        // onFrameRate(arg1 = size, arg2 = fps)
	public static final int LOADING = 3;           // onStartLoading
	public static final int PLAYBACK_PREPARED = 4; // onPlaybackPrepared(arg1 = position)
	public static final int PLAYBACK_ERROR = 5;    // onPlaybackError(arg1 = error)
	public static final int DOWNLOAD_START = 6;    // onDownloadStart(text = path)
	public static final int DOWNLOAD_COMPLETE = 7; // onDownloadComplete(text = path)
	public static final int DOWNLOAD_FAILED = 8;   // onDownloadFailed(text = path)
	public static final int PLAY_STARTED = 9;      // onPlayStarted
	public static final int PLAY_PAUSED = 10;      // onPlayPaused
	public static final int PLAY_STOPPED = 11;     // onPlayStopped
	public static final int PLAY_PROGRESS = 12;    // onPlayProgress(arg1 = second, arg2 = total)
	public static final int COMMAND_DONE = 13;     // onNotify
	public static final int SERVICE_STOP = 14;     // onServiceStop(text = reason)

	/**
	 * Matched by value against the constants above; a value outside 0 to 14 reaches no hook and is
	 * dropped without error.
	 */
	public final int kind;
	public final DvrDevice device;
	public final int arg1;
	public final int arg2;
	public final String text;

	public LinkEvent(int kind, DvrDevice device, int arg1, int arg2, String text) {
		this.kind = kind;
		this.device = device;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.text = text;
	}
}
