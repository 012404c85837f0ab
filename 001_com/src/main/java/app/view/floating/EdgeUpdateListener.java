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
        // the window may have been taken off the screen while the animation ran
        if (window.getTag() == null || window.windowManager == null || window.layoutParams == null) {
            return;
        }
        window.layoutParams.x = (Integer) animation.getAnimatedValue();
        window.windowManager.updateViewLayout(window, window.layoutParams);
    }
}
