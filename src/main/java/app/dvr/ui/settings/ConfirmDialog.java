/*
 * Yes/no dialog. Callers construct it, set listener and tag, then show it, and the content is
 * built on the first show from title, message and confirmRes. Both buttons close it; only the
 * confirm button reaches the listener.
 */
package app.dvr.ui.settings;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zallalor.ardvr.R;

/**
 * A question with a confirm and a cancel button. Confirming closes the dialog and hands it to
 * listener, which reads what to do from tag (an action or operation type) when it needs one.
 */
public class ConfirmDialog extends BaseDialog implements View.OnClickListener {

    public interface Listener {
        void onConfirm(ConfirmDialog dialog);
    }

    /**
     * Read at click time, so it can be set any time before the user confirms; null means
     * confirming only closes the dialog.
     */
    public Listener listener;
    /**
     * This class never reads it; listeners interpret it, for example ConfirmListener acts only on
     * an OperationType.
     */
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
        // Both ids are resolved at once, so they must be real string resources; unlike confirmRes,
        // 0 is not allowed here.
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
        // Cancel is passed first, so it comes before confirm in the row and sits at index 0.
        Button[] buttons = setQuestionContent(title, message, this, R.string.adjust_cancel,
                confirmRes != 0 ? confirmRes : R.string.adjust_ok);
        cancelBtn = buttons[0];
        confirmBtn = buttons[1];
    }

    @Override
    public void onClick(View v) {
        // Dismiss runs before the listener, so the dialog is already closed when onConfirm runs.
        dismiss();
        if (v == confirmBtn && listener != null) {
            listener.onConfirm(this);
        }
    }
}
