/*
 * Disables the clicked button before running the canceller, so later clicks cannot run it a second
 * time.
 */
package app.dvr.ui.widget.dialog;

import android.view.View;

/**
 * The cancel button of a running task's dialog.
 */
public class CancelClickListener implements View.OnClickListener {

	public final Runnable canceller;

	public CancelClickListener(Runnable canceller) {
		this.canceller = canceller;
	}

	@Override
	public void onClick(View v) {
		v.setEnabled(false);
		canceller.run();
	}
}
