/*
 * Base for the app's dialogs. Subclasses supply initSettingsViews, which onCreate calls before it
 * sizes the window from ScreenInfo and the two ratios. setQuestionContent is the shared builder
 * that subclasses call inside initSettingsViews. It creates the title, the text and the button row
 * in code and installs them as the content view.
 */
package app.dvr.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.screen.ScreenInfo;

/**
 * Dialog sized as a share of the screen. The views are built in onCreate, on the first show, so a
 * subclass's own fields are set before initSettingsViews reads them.
 */
public abstract class BaseDialog extends Dialog {

    /**
     * Shares of the screen width and height; 0 or less keeps the window's wrap-content size.
     */
    public float widthRatio;
    public float heightRatio;
    /**
     * Set only by setQuestionContent, and only when a title or text is given; otherwise they stay
     * null. A subclass that uses titleView needs a non-null title.
     */
    public TextView titleView;
    public TextView textView;

    public BaseDialog(Context context, int style, float widthRatio, float heightRatio) {
        super(context, style);
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initSettingsViews runs first, so the window is sized after the content view is in place.
        initSettingsViews();
        Window window = getWindow();
        if (window != null) {
            // For example, a screenWidth of 1920 and a widthRatio of 0.6 give 1152 px. The cast
            // truncates, so 0.55 of 1001 gives 550.
            int width = widthRatio > 0
                    ? (int) (ScreenInfo.getInstance().screenWidth * widthRatio)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = heightRatio > 0
                    ? (int) (ScreenInfo.getInstance().screenHeight * heightRatio)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }
    }

    /**
     * Sets the content view and wires its controls.
     */
    public abstract void initSettingsViews();

    /**
     * The plain content of a question: a title (none when null), a text (none when null) and a
     * row of buttons with the given labels, each handed to listener. Returns the buttons.
     */
    public final Button[] setQuestionContent(CharSequence title, CharSequence text,
                                             View.OnClickListener listener, int... labels) {
        Context context = getContext();
        // This is 16 dp in pixels: density 2.0 gives 32 px. It is used for the outer padding and
        // for the gaps above and below the text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        if (title != null) {
            titleView = new TextView(context);
            titleView.setTextSize(20);
            titleView.setText(title);
            layout.addView(titleView);
        }
        if (text != null) {
            textView = new TextView(context);
            textView.setPadding(0, padding, 0, padding);
            textView.setText(text);
            layout.addView(textView);
        }
        LinearLayout row = new LinearLayout(context);
        // Buttons line up at the end edge, in the order of labels.
        row.setGravity(Gravity.END);
        // An empty labels array leaves an empty row and returns a zero-length array.
        Button[] buttons = new Button[labels.length];
        for (int i = 0; i < labels.length; i++) {
            buttons[i] = new Button(context);
            buttons[i].setText(labels[i]);
            buttons[i].setOnClickListener(listener);
            row.addView(buttons[i]);
        }
        layout.addView(row);
        // Replaces any earlier content view. titleView and textView keep their old values when a
        // later call passes null.
        setContentView(layout);
        return buttons;
    }
}
