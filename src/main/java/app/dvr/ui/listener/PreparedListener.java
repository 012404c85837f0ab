/*
 * Player prepared callback that starts playback and begins the activity's progress refresh through
 * its handler.
 */
package app.dvr.ui.listener;

import com.zallalor.cardvr.ui.PlayingActivity;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Starts the prepared file and the progress refresh (message 0 with true closes the loading toast
 * and shows the player as playing).
 */
public class PreparedListener implements IjkMediaPlayer.OnPreparedListener {

	public final PlayingActivity activity;

	public PreparedListener(PlayingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared(IjkMediaPlayer mp) {
		mp.start();
		// Pending message 0 is removed first, so at most one message 0 is queued even if prepare
		// completes again.
		activity.playbackHandler.removeMessages(0);
		activity.playbackHandler.sendMessage(activity.playbackHandler.obtainMessage(0, Boolean.TRUE));
	}
}
