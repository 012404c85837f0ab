/*
 * Ties PlayingActivity's playback to a ViewFactory preview: playCurrent when the preview's Surface
 * is attached, stopPlayback when the preview is released.
 */
package app.dvr.ui.listener;

import android.view.View;

import app.dvr.preview.view.ViewFactory;

import com.zallalor.cardvr.ui.PlayingActivity;

/**
 * The device plays the current item once the preview (the debug one here) shows its picture, and
 * stops when the preview goes.
 */
public class PrimaryViewListener implements ViewFactory.PreviewListener {

	public final PlayingActivity activity;

	public PrimaryViewListener(PlayingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPreviewReady(View view) {
		// ViewFactory calls this right after passing the Surface to addSurface, so the device has
		// a target before playback starts.
		activity.playCurrent();
	}

	@Override
	public void onPreviewReleased(View view) {
		// Only ViewFactory.releasePreview calls this, not a destroyed texture, so stopPlayback
		// runs once per release.
		activity.stopPlayback();
	}
}
