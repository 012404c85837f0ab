/*
 * Both ProxyService flags are read when run executes, not when the task is built, so the outcome
 * depends on when it runs. If neither running nor exiting is set, it calls
 * MainService.startMainService with the stored context.
 */
package dvrkit.core.app.event;

import android.content.Context;

import com.zallalor.cardvr.service.MainService;
import com.zallalor.dvr.service.ProxyService;

/**
 * Posted after each start of MainService: starts it again when it isn't running by then (it did
 * not come up, or was stopped) and the app isn't exiting.
 */
public final class RestartServiceTask implements Runnable {
	public final Context context;

	public RestartServiceTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		if (!ProxyService.running && !ProxyService.exiting) {
			MainService.startMainService(context);
		}
	}
}
