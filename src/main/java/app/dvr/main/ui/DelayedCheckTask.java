/*
 * Runnable that MainActivity posts to finish its screen setup. It looks up the preview containers
 * and the status icons into the activity's public fields, sets started, then asks the activity to
 * refresh the preview, ADAS and e-dog views. It calls findViewById, so it has to run on the UI
 * thread.
 */
package app.dvr.main.ui;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.MainActivity;

/**
 * MainActivity's reconnect check, 1.5 s after the device starts connecting and on restart while
 * not started: binds the preview layers and the status views, marks the screen started and shows
 * the device as it is now (preview, status, ADAS, e-dog).
 */
public class DelayedCheckTask implements Runnable {

    public final MainActivity activity;

    public DelayedCheckTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.rootLayout = (FrameLayout) activity.findViewById(R.id.preview_layout);
        activity.contentLayout = (FrameLayout) activity.findViewById(R.id.content_layout);
        activity.statusLightIv = (ImageView) activity.findViewById(R.id.status_light_iv);
        activity.sosStateIv = (ImageView) activity.findViewById(R.id.sos_state_iv);
        activity.lockStateIv = (ImageView) activity.findViewById(R.id.lock_state_iv);
        activity.wifiIv = (ImageView) activity.findViewById(R.id.wifi_iv);
        activity.wifiInfoTv = (TextView) activity.findViewById(R.id.wifi_info_tv);
        // started is set only after every view field is bound, and the three refreshes run after
        // that, in this order.
        activity.started = true;

        activity.refreshPreview();
        activity.refreshAdas();
        activity.refreshEDogView();
    }
}
