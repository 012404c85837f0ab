/*
 * STAND-IN for the native video player (tv.danmaku.ijk.media.player.IjkMediaPlayer), which no
 * registry serves. It holds the members PlayingActivity calls and hands each call to
 * android.media.MediaPlayer, which plays the same local files.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

public class IjkMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(IjkMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(IjkMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(IjkMediaPlayer mp, int what, int extra);
    }

    private final MediaPlayer player = new MediaPlayer();

    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(listener == null ? null
                : (mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    /**
     * Also while still preparing, where MediaPlayer may refuse it and the player is released next.
     */
    public void stop() {
        try {
            player.stop();
        } catch (IllegalStateException e) {
            // nothing played yet
        }
    }

    public void release() {
        player.release();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void seekTo(long msec) {
        // The long is narrowed to int for android.media.MediaPlayer, so a position past
        // Integer.MAX_VALUE wraps here. IjkMediaPlayer's own seekTo passes the long through
        // unchanged.
        player.seekTo((int) msec);
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }
}
