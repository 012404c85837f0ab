/*
 * Schedules tasks onto the main thread after a delay in milliseconds, through one shared Handler
 * bound to the main Looper.
 */
package dvrkit.core.device.link;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public final class TaskRunner {
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private TaskRunner() {
	}

	public static void postDelayed(Runnable task, long delay) {
		handler.postDelayed(task, delay);
	}
}
