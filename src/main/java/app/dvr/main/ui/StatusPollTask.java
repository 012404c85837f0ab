/*
 * Runnable that calls refreshPreview and then refreshAdas on MainActivity; unlike DelayedCheckTask
 * it binds no views and leaves started and the e-dog view alone.
 */
package app.dvr.main.ui;

import com.zallalor.cardvr.ui.MainActivity;

/**
 * Runs 500 ms after MainActivity resumes while started: brings back what onPause took down, the
 * preview with the device's status and the ADAS overlay.
 */
public class StatusPollTask implements Runnable {

    public final MainActivity activity;

    public StatusPollTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshPreview();
        activity.refreshAdas();
    }
}
