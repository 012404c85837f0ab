/*
 * Subclass with no overrides: it behaves exactly like PrimaryViewListener and only adds a separate
 * type.
 */
package app.dvr.ui.listener;

import com.zallalor.cardvr.ui.PlayingActivity;

/**
 * The same as PrimaryViewListener, for the preview without the frame-rate report.
 */
public class SecondaryViewListener extends PrimaryViewListener {

	public SecondaryViewListener(PlayingActivity activity) {
		super(activity);
	}
}
