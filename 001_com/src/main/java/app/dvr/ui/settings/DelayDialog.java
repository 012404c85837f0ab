package app.dvr.ui.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dvrkit.core.app.util.ActivityStack;

import com.zallalor.ardvr.R;

/**
 * Counts down and then sends MainService the command `what`, as MainActivity's controls do with
 * ActivityStack.sendCommand. OK sends it at once; cancel or closing the dialog drops it.
 */
public class DelayDialog extends BaseDialog implements View.OnClickListener, Runnable {

    public static final int DELAY_SECONDS = 5;

    public int what;
    public int seconds = DELAY_SECONDS;
    public TextView countdownTv;
    public Button okBtn;
    public Button cancelBtn;

    public DelayDialog(Context context, float w, float h, int what) {
        super(context, R.style.dialog_transparent_light, w, h);
        this.what = what;
    }

    @Override
    public void initSettingsViews() {
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        countdownTv = new TextView(context);
        countdownTv.setTextSize(20);
        countdownTv.setText(context.getString(R.string.delay_countdown, seconds));
        layout.addView(countdownTv);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        cancelBtn = new Button(context);
        cancelBtn.setText(R.string.adjust_cancel);
        cancelBtn.setOnClickListener(this);
        buttons.addView(cancelBtn);
        okBtn = new Button(context);
        okBtn.setText(R.string.adjust_ok);
        okBtn.setOnClickListener(this);
        buttons.addView(okBtn);
        layout.addView(buttons);
        setContentView(layout);
        countdownTv.postDelayed(this, 1000L);
    }

    /**
     * One second of the countdown.
     */
    @Override
    public void run() {
        if (!isShowing()) {
            return;
        }
        seconds--;
        if (seconds <= 0) {
            send();
        } else {
            countdownTv.setText(getContext().getString(R.string.delay_countdown, seconds));
            countdownTv.postDelayed(this, 1000L);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == okBtn) {
            send();
        } else {
            countdownTv.removeCallbacks(this);
            dismiss();
        }
    }

    public final void send() {
        countdownTv.removeCallbacks(this);
        dismiss();
        ActivityStack.getInstance().sendCommand(what, 0L);
    }
}
