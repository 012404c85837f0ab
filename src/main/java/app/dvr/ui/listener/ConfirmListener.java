/*
 * Confirm handler for PlayingActivity's lock, unlock and delete questions.
 */
package app.dvr.ui.listener;

import app.dvr.ui.common.OperationType;
import app.dvr.ui.settings.ConfirmDialog;

import com.zallalor.cardvr.ui.PlayingActivity;

/**
 * Runs the operation the dialog carries as its tag on the item PlayingActivity plays.
 */
public class ConfirmListener implements ConfirmDialog.Listener {

	public final PlayingActivity activity;

	public ConfirmListener(PlayingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm(ConfirmDialog dialog) {
		// Any other tag, null included, does nothing, so a dialog without an OperationType only
		// closes.
		if (dialog.tag instanceof OperationType) {
			// A new OperationTask for each confirm; it is an inner class of PlayingActivity, hence
			// activity.new.
			activity.new OperationTask((OperationType) dialog.tag).execute();
		}
	}
}
