/*
 * Countdown dialog whose ticks are posted on titleView once a second. initSettingsViews shows the
 * starting number and schedules the first tick, and run decrements the count and reposts. send
 * removes the pending tick, closes the dialog and sends the command. The ticks are hosted by
 * titleView, so the dialog relies on the title that setQuestionContent creates.
 */
package app.dvr.ui.settings;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import dvrkit.core.app.util.ActivityStack;

import com.zallalor.ardvr.R;

/**
 * Counts down and then sends MainService the command `what`, as MainActivity's controls do with
 * ActivityStack.sendCommand. OK sends it at once; cancel or closing the dialog drops it.
 */
public class DelayDialog extends BaseDialog implements View.OnClickListener, Runnable {

    public static final int DELAY_SECONDS = 5;

    public int what;
    /**
     * Counts down from DELAY_SECONDS; run lowers it and the title shows the current value.
     */
    public int seconds = DELAY_SECONDS;
    public Button okBtn;
    public Button cancelBtn;

    public DelayDialog(Context context, float w, float h, int what) {
        super(context, R.style.dialog_transparent_light, w, h);
        this.what = what;
    }

    @Override
    public void initSettingsViews() {
        Button[] buttons = setQuestionContent(getContext().getString(R.string.delay_countdown, seconds),
                null, this, R.string.adjust_cancel, R.string.adjust_ok);
        cancelBtn = buttons[0];
        okBtn = buttons[1];
        // The first tick comes one second after the content is built, that is after the first
        // show.
        titleView.postDelayed(this, 1000L);
    }

    /**
     * One second of the countdown.
     */
    @Override
    public void run() {
        // A dialog closed some other way, such as by back press, stops here without sending,
        // because its pending tick still fires once.
        if (!isShowing()) {
            return;
        }
        seconds--;
        // Starting from 5, the ticks show 4, 3, 2 and 1, and the fifth tick, about 5 s after
        // showing, reaches 0 and sends.
        if (seconds <= 0) {
            send();
        } else {
            titleView.setText(getContext().getString(R.string.delay_countdown, seconds));
            titleView.postDelayed(this, 1000L);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == okBtn) {
            send();
        } else {
            titleView.removeCallbacks(this);
            dismiss();
        }
    }

    public final void send() {
        // The pending tick is removed first so it cannot run after the send; pressing OK with 3
        // left sends exactly once.
        titleView.removeCallbacks(this);
        dismiss();
        ActivityStack.getInstance().sendCommand(what, 0L);
    }
}
