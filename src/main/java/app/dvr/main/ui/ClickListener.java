/*
 * Toggles an enlarged preview. The first tap doubles the preview's size about its centre, tags it
 * and lays a full-screen overlay on top that uses this same listener. A tap on the overlay hands
 * over to MainActivity.clearPreviewTag.
 */
package app.dvr.main.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.screen.ScreenInfo;

import com.zallalor.cardvr.ui.MainActivity;

/**
 * A tap on the picture-in-picture touch area in the middle of the preview enlarges the preview
 * about its centre, so the middle picture fills the screen. The preview is tagged, which makes
 * preview taps wait, and an overlay on top takes the next tap, which puts the preview back
 * (MainActivity.clearPreviewTag).
 */
public class ClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public ClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Overlay taps also arrive here, since the overlay uses this listener.
        if (v == activity.overlayLayout) {
            activity.clearPreviewTag();
            return;
        }
        View preview = activity.previewView;
        // A tag means the preview is already enlarged, so another tap is ignored.
        if (preview == null || preview.getTag() != null) {
            return;
        }
        activity.hideMenus();
        // Twice the screen in each direction, centred. On a 1280 by 720 screen the preview becomes
        // 2560 by 1440, and the middle half of each side fills the screen.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ScreenInfo.getInstance().screenWidth * 2,
                ScreenInfo.getInstance().screenHeight * 2, Gravity.CENTER);
        activity.rootLayout.updateViewLayout(preview, params);
        preview.setTag(Boolean.TRUE);

        // A new overlay is made for each enlargement and added last, so it lies above the preview
        // and takes the next tap.
        activity.overlayLayout = new FrameLayout(activity);
        activity.overlayLayout.setOnClickListener(this);
        activity.rootLayout.addView(activity.overlayLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
