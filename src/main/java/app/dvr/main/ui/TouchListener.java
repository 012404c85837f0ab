/*
 * Touch feedback for a view: it tints the view on finger down and clears the tint on up or cancel,
 * without taking the event.
 */
package app.dvr.main.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.zallalor.cardvr.ui.MainActivity;

/**
 * Lights the picture-in-picture touch area while a finger is on it; the tap itself goes on to
 * ClickListener.
 */
public class TouchListener implements View.OnTouchListener {

    public final MainActivity activity;

    public TouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 0x40ffffff is white at alpha 0x40, 64 of 255, roughly a quarter opaque.
                v.setBackgroundColor(0x40ffffff);
                break;
            case MotionEvent.ACTION_UP:
            // CANCEL clears the tint too, so a gesture taken over by a parent does not leave the
            // area lit.
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // receives the tap.
        return false;
    }
}
