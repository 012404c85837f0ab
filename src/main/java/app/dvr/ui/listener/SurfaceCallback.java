/*
 * SurfaceHolder callback that ties the local player's lifetime to its display surface.
 */
package app.dvr.ui.listener;

import android.view.SurfaceHolder;

import com.zallalor.cardvr.ui.PlayingActivity;

/**
 * The local player opens the current item once its surface exists and is released with it.
 */
public class SurfaceCallback implements SurfaceHolder.Callback {

	public final PlayingActivity activity;

	public SurfaceCallback(PlayingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		activity.playCurrent();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// resetPlayback here matches the completion and error paths, so a later surfaceCreated
		// opens the item again.
		activity.resetPlayback();
	}
}
