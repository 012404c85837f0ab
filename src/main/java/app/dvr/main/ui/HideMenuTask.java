/*
 * Posted Runnable that steps the main screen's overlays down by reading MainActivity.menuState.
 */
package app.dvr.main.ui;

import com.zallalor.cardvr.ui.MainActivity;

/**
 * The 8-second auto-hide: collapses the menu and then the control bar, as a dialog's onShow does.
 */
public class HideMenuTask implements Runnable {

    public final MainActivity activity;

    public HideMenuTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.menuState == 2) {
            activity.hideMenu();
        }
        // The two checks run in sequence, not as else-if: if hideMenu leaves menuState at 1, the
        // controls are hidden in the same run.
        if (activity.menuState == 1) {
            activity.hideControls();
        }
    }
}
