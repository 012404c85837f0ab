/*
 * Cancelling only clears the task's running flag; nothing here interrupts the task or closes its
 * dialog.
 */
package app.dvr.ui.widget;

import com.zallalor.cardvr.ui.PlaybackActivity;

/**
 * Stops a PlaybackTask after the item it is on; its dialog closes as the task ends.
 */
public class TaskCanceller implements Runnable {

	public final PlaybackActivity.PlaybackTask task;

	public TaskCanceller(PlaybackActivity.PlaybackTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.running = false;
	}
}
