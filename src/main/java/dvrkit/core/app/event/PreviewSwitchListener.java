/*
 * obtainMessage(6, Boolean.FALSE) puts FALSE in the message's obj before queuing it on
 * MainService's handler. The switch therefore happens on the handler's thread after onClick
 * returns.
 */
package dvrkit.core.app.event;

import android.view.View;

import com.zallalor.cardvr.service.MainService;

/**
 * The switch button of the floating preview window: shows the status window in its place
 * (MainService message 6 with false for is_window_preview).
 */
public class PreviewSwitchListener implements View.OnClickListener {
	public final MainService service;

	public PreviewSwitchListener(MainService service) {
		this.service = service;
	}

	@Override
	public void onClick(View v) {
		service.handler.sendMessage(service.handler.obtainMessage(6, Boolean.FALSE));
	}
}
