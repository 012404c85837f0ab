/*
 * Builds its view in code: a vertical layout padded by 16 dp, holding a spinner, a message line
 * and a hidden cancel button. The constructor's message is kept in a field, so setMessage works
 * before the views exist and initSettingsViews shows the message later. Touches outside the dialog
 * do not close it.
 */
package app.dvr.ui.settings;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalor.ardvr.R;

/**
 * Loading dialog: a spinner and a message. The cancel button stays hidden until a caller that can
 * cancel its work shows it and gives it a click listener.
 */
public class WifiDialog extends BaseDialog {

    public CharSequence message;
    public ProgressBar progressBar;
    public TextView messageTv;
    public Button cancelBtn;

    public WifiDialog(Context context, CharSequence message) {
        super(context, R.style.dialog_transparent_light, 0, 0);
        this.message = message;
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void initSettingsViews() {
        Context context = getContext();
        // 16 dp in pixels; at density 1.5 the padding is 24 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        layout.addView(progressBar);
        messageTv = new TextView(context);
        layout.addView(messageTv);
        cancelBtn = new Button(context);
        cancelBtn.setText(R.string.adjust_cancel);
        // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
        cancelBtn.setVisibility(View.GONE);
        layout.addView(cancelBtn);
        setContentView(layout);
        // Applies whatever message is stored by now, including one set before the views were
        // built.
        setMessage(message);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        // Before initSettingsViews messageTv is null, so the text is only stored here and shown
        // later.
        if (messageTv != null) {
            messageTv.setText(message);
            // A null or empty message hides the line, so no blank gap is left under the spinner.
            messageTv.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
