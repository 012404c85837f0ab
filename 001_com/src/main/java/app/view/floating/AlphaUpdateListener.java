package app.view.floating;

import android.animation.ValueAnimator;

import com.zallalor.cardvr.ui.view.FloatWindow;

/**
 * Fades the window's content: the animated value runs from full down to alpha times full, and
 * the content's alpha is that value over full (1 down to the window's alpha).
 */
public class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final FloatWindow window;
    public final float full;

    public AlphaUpdateListener(FloatWindow window, float full) {
        this.window = window;
        this.full = full;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        window.contentView.setAlpha((Float) animation.getAnimatedValue() / full);
    }
}
