/*
 * Starts a new PlaybackTask for the action only when the dialog's tag is an ActionType and the
 * activity has a current fragment. Any other tag, or no fragment, makes confirm do nothing.
 */
package app.dvr.ui.widget;

import app.dvr.ui.media.ActionType;
import app.dvr.ui.settings.ConfirmDialog;

import com.zallalor.cardvr.ui.PlaybackActivity;

/**
 * Runs the action the dialog carries as its tag on the items selected in PlaybackActivity.
 */
public class ConfirmListener implements ConfirmDialog.Listener {

	public final PlaybackActivity activity;

	public ConfirmListener(PlaybackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm(ConfirmDialog dialog) {
		if (dialog.tag instanceof ActionType && activity.currentFragment != null) {
			activity.new PlaybackTask((ActionType) dialog.tag).execute();
		}
	}
}
