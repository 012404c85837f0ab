/*
 * Player completion callback that passes the end of playback to PlayingActivity.resetPlayback, the
 * same call made on errors and when the display surface is destroyed.
 */
package app.dvr.ui.listener;

import com.zallalor.cardvr.ui.PlayingActivity;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * At the end of the file the player is released and shows stopped; play opens it again.
 */
public class CompletionListener implements IjkMediaPlayer.OnCompletionListener {

	public final PlayingActivity activity;

	public CompletionListener(PlayingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(IjkMediaPlayer mp) {
		activity.resetPlayback();
	}
}
