/*
 * Runnable that clears PlayingActivity.tracking, the flag that holds the progress refresh off the
 * seek bar during a drag.
 */
package app.dvr.ui.listener;

import com.zallalor.cardvr.ui.PlayingActivity;

/**
 * Run 250 ms after a seek bar drag ends: the progress refresh moves the thumb again.
 */
public class ProgressTask implements Runnable {

	public final PlayingActivity activity;

	public ProgressTask(PlayingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.tracking = false;
	}
}
