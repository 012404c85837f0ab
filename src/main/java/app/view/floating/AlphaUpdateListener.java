/*
 * A per-frame update for a float animator; an animated value that is not a Float makes the cast
 * fail.
 */
package app.view.floating;

import android.animation.ValueAnimator;
import android.view.View;

import com.zallalor.cardvr.ui.view.FloatWindow;

/**
 * Fades the window's content that the fade began on: the animated value runs from full down to
 * alpha times full, and the content's alpha is that value over full (1 down to the window's alpha).
 */
public class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final View contentView;
    public final float full;

    public AlphaUpdateListener(FloatWindow window, float full) {
        this.contentView = window.contentView;
        this.full = full;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Dividing by full maps the value to alpha: with full 255 and window alpha 0.4, the value
        // 102 gives 0.4. full must not be 0.
        contentView.setAlpha((Float) animation.getAnimatedValue() / full);
    }
}
