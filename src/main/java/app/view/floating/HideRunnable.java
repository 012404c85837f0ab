/*
 * The tag check skips the fade when the window's tag has been cleared before this runs.
 */
package app.view.floating;

import com.zallalor.cardvr.ui.view.FloatWindow;

/**
 * Posted by FloatWindow.show after the content changed: the window fades down to its alpha.
 */
public class HideRunnable implements Runnable {

    public final FloatWindow window;

    public HideRunnable(FloatWindow window) {
        this.window = window;
    }

    @Override
    public void run() {
        if (window.getTag() != null) {
            window.animateAlpha(5);
        }
    }
}
