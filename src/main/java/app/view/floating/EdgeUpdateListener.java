/*
 * Each frame writes the animated integer into the window's layout x and pushes the params through
 * the window manager, so the window has to be attached.
 */
package app.view.floating;

import android.animation.ValueAnimator;

import com.zallalor.cardvr.ui.view.FloatWindow;

/**
 * Moves the window along x while it snaps to an edge.
 */
public class EdgeUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final FloatWindow window;

    public EdgeUpdateListener(FloatWindow window) {
        this.window = window;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        window.layoutParams.x = (Integer) animation.getAnimatedValue();
        window.windowManager.updateViewLayout(window, window.layoutParams);
    }
}
