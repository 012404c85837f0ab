/*
 * One object serves both FloatWindow's click interface and WindowClickHandler. onWindowClick calls
 * MainService.launchGuide directly on the caller's thread, so launchGuide runs inside the click
 * callback.
 */
package dvrkit.core.app.event;

import android.view.View;

import app.service.WindowClickHandler;

import com.zallalor.cardvr.service.MainService;
import com.zallalor.cardvr.ui.view.FloatWindow;

/**
 * A click on the floating window brings the app back to the front.
 */
public class WindowClickListener implements FloatWindow.OnWindowClickListener, WindowClickHandler {
	public final MainService service;

	public WindowClickListener(MainService service) {
		this.service = service;
	}

	@Override
	public void onWindowClick(View contentView) {
		service.launchGuide();
	}
}
