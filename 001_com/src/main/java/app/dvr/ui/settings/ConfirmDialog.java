package app.dvr.ui.settings;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallalor.ardvr.R;

/**
 * A question with a confirm and a cancel button. Confirming closes the dialog and hands it to
 * listener, which reads what to do from tag (an action or operation type) when it needs one.
 */
public class ConfirmDialog extends BaseDialog implements View.OnClickListener {

    public interface Listener {
        void onConfirm(ConfirmDialog dialog);
    }

    public Listener listener;
    public Object tag;

    public CharSequence title;
    public CharSequence message;
    /**
     * Text of the confirm button; 0 gives "OK".
     */
    public int confirmRes;
    public Button confirmBtn;
    public Button cancelBtn;

    public ConfirmDialog(Context context, float w, float h, int titleRes, int messageRes,
                         int confirmRes) {
        this(context, w, h, context.getString(titleRes), context.getString(messageRes), confirmRes);
    }

    public ConfirmDialog(Context context, float w, float h, String title, String message,
                         int confirmRes) {
        super(context, R.style.dialog_transparent_light, w, h);
        this.title = title;
        this.message = message;
        this.confirmRes = confirmRes;
    }

    @Override
    public void initSettingsViews() {
        Context context = getContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleTv = new TextView(context);
        titleTv.setTextSize(20);
        titleTv.setText(title);
        layout.addView(titleTv);
        TextView messageTv = new TextView(context);
        messageTv.setPadding(0, padding, 0, padding);
        messageTv.setText(message);
        layout.addView(messageTv);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        cancelBtn = new Button(context);
        cancelBtn.setText(R.string.adjust_cancel);
        cancelBtn.setOnClickListener(this);
        buttons.addView(cancelBtn);
        confirmBtn = new Button(context);
        confirmBtn.setText(confirmRes != 0 ? confirmRes : R.string.adjust_ok);
        confirmBtn.setOnClickListener(this);
        buttons.addView(confirmBtn);
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v == confirmBtn && listener != null) {
            listener.onConfirm(this);
        }
    }
}
