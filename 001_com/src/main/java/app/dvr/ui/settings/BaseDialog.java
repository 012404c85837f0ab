package app.dvr.ui.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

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

    public BaseDialog(Context context, int style, float widthRatio, float heightRatio) {
        super(context, style);
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSettingsViews();
        Window window = getWindow();
        if (window != null) {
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
}
