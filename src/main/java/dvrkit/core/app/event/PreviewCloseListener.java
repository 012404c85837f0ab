/*
 * The click only queues empty message 5 on MainService's handler, so the window work happens later
 * on that handler's thread, not inside onClick.
 */
package dvrkit.core.app.event;

import android.view.View;

import com.zallalor.cardvr.service.MainService;

/**
 * The close button of the floating preview window: takes the window off and turns window mode off
 * (MainService message 5).
 */
public class PreviewCloseListener implements View.OnClickListener {
	public final MainService service;

	public PreviewCloseListener(MainService service) {
		this.service = service;
	}

	@Override
	public void onClick(View v) {
		service.handler.sendEmptyMessage(5);
	}
}
