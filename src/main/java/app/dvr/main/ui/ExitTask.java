/*
 * Posted Runnable that closes MainActivity by calling finish; it holds the activity only so it can
 * reach it when it runs.
 */
package app.dvr.main.ui;

import com.zallalor.cardvr.ui.MainActivity;

/**
 * Ends MainActivity once exitApp has covered the screen with the logo.
 */
public class ExitTask implements Runnable {

    public final MainActivity activity;

    public ExitTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
