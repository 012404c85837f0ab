/*
 * Player error callback that logs the error codes and resets PlayingActivity's playback.
 */
package app.dvr.ui.listener;

import android.util.Log;

import com.zallalor.cardvr.ui.PlayingActivity;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A file that can't be played releases the player, which then shows stopped.
 */
public class ErrorListener implements IjkMediaPlayer.OnErrorListener {

	public final PlayingActivity activity;

	public ErrorListener(PlayingActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onError(IjkMediaPlayer mp, int what, int extra) {
		// what and extra are logged exactly as the player passes them, under the tag "app".
		Log.e("app", "Playing->onError[" + what + ", " + extra + "]");
		activity.resetPlayback();
		// Returning true reports the error as handled by this listener.
		return true;
	}
}
