/*
 * Shows contentView in a floating overlay window that can be dragged, resized with two fingers,
 * snapped to a screen edge and faded. The first show adds the window to the WindowManager, and
 * later calls rebuild its content and update the layout; the view's tag records that it was added.
 * Touch handling works with the click listener: onTouch's return values decide whether a press
 * reaches onClick, which forwards single or double clicks to the listener. contentView, baseWidth
 * and baseHeight must be set before show.
 */
package com.zallalor.cardvr.ui.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.service.WindowClickHandler;
import app.view.floating.AlphaUpdateListener;
import app.view.floating.EdgeUpdateListener;
import app.view.floating.HideRunnable;

import com.zallalor.ardvr.R;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class FloatWindow extends RelativeLayout implements View.OnTouchListener, View.OnClickListener {

    public Context context;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public View contentView;

    // Start position in pixels for the window's top-left corner; show copies it into layoutParams.
    public int posX = 1;
    public int posY = 1;
    // When true show does nothing, and dragging or scaling changes layoutParams without updating
    // the window.
    public boolean locked;

    public int touchDownX;
    public int touchDownY;
    public long downTime;
    public long lastClickTime = 0L;
    public boolean moved;

    public int statusBarHeight;

    // Share of the display width next to each side that triggers snapping; kept between 0 and 0.5
    // by its setter.
    public float edgeRatio;
    public float alpha;
    public ValueAnimator edgeAnimator;
    public ValueAnimator alphaAnimator;

    // Enables two-finger resizing; baseWidth and baseHeight are both the start size and the
    // reference for the scale limits.
    public boolean scalable;
    public float lastSpread;
    public int baseWidth;
    public int baseHeight;

    public OnWindowClickListener windowClickListener = null;

    public interface OnWindowClickListener {
    }

    // Clamps to 0 to 0.5, so 0.7 is stored as 0.5 and a negative value as 0.
    public FloatWindow setEdgeRatio(float edgeRatio) {
        if (edgeRatio < 0) {
            this.edgeRatio = 0;
        } else if (edgeRatio > 0.5f) {
            this.edgeRatio = 0.5f;
        } else {
            this.edgeRatio = edgeRatio;
        }
        return this;
    }

    // Clamps to 0 to 1; animateAlpha does nothing while the value is 1.
    public FloatWindow setWindowAlpha(float alpha) {
        if (alpha < 0) {
            this.alpha = 0f;
        } else if (alpha > 1f) {
            this.alpha = 1f;
        } else {
            this.alpha = alpha;
        }
        return this;
    }

    public FloatWindow(Context context) {
        super(context);
        this.context = context;
    }

    public Runnable hideRunnable = new HideRunnable(this);

    // The first call registers the listeners, builds overlay parameters and adds the window; later
    // calls re-add contentView, reapply position and size and restart the delayed hideRunnable.
    @SuppressWarnings("resource")
    public void show() {
        if (locked)
            return;

        if (getTag() == null) {
            setTag(true);
            setOnClickListener(this);
            setOnTouchListener(this);

            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                layoutParams.format = PixelFormat.RGBA_8888;
                // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; earlier
                // versions use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // FLAG_NOT_FOCUSABLE lets key input and focus stay with the window underneath.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.gravity = Gravity.TOP | Gravity.START;
            }

            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(contentView, p);

            layoutParams.x = posX;
            layoutParams.y = posY;
            layoutParams.width = baseWidth;
            layoutParams.height = baseHeight;

            windowManager.addView(FloatWindow.this, layoutParams);
        } else {
            removeAllViews();

            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(contentView, p);

            layoutParams.x = posX;
            layoutParams.y = posY;
            layoutParams.width = baseWidth;
            layoutParams.height = baseHeight;

            windowManager.updateViewLayout(FloatWindow.this, layoutParams);

            // Removing first keeps a single pending hideRunnable, which runs 200 ms after the
            // latest call.
            contentView.removeCallbacks(hideRunnable);
            contentView.postDelayed(hideRunnable, 200);
        }
    }

    // Cancels any running fade before deciding whether to start a new one.
    public final void animateAlpha(int delay) {
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
        if (alpha == 1.0f) {
            return;
        }
        // With delay 5 and alpha 0.4, curr is 5000 and dest 2000, so the animator runs from 5000
        // down to 2000 over 3000 ms.
        float curr = delay * 1000.0f;
        float dest = alpha * curr;
        alphaAnimator = ValueAnimator.ofFloat(curr, dest).setDuration((long) (curr - dest));
        alphaAnimator.addUpdateListener(new AlphaUpdateListener(this, curr));
        alphaAnimator.start();
    }

    // Moves the window to x 1 when its left edge lies within the left edge zone, or flush with the
    // right side less one pixel when its right edge passes into the right zone; between the zones
    // it stays put.
    public final void snapToEdge() {
        int destX = -1;

        // With a 1080-pixel display and ratio 0.25 the left zone is x below 270 and the right zone
        // is a right edge beyond 810.
        if (layoutParams.x < (int) (windowManager.getDefaultDisplay().getWidth() * edgeRatio)) {
            if (layoutParams.x != 1) {
                destX = 1;
            }
        } else if (layoutParams.x + getMeasuredWidth() > (int) (windowManager.getDefaultDisplay()
                .getWidth() * (1.0f - edgeRatio))) {
            if (layoutParams.x != windowManager.getDefaultDisplay().getWidth()
                    - getMeasuredWidth() - 1) {
                destX = windowManager.getDefaultDisplay().getWidth() - getMeasuredWidth() - 1;
            }
        }
        // -1 means no target; the animation lasts one millisecond per pixel, so a move from x 100
        // to 1 takes 99 ms.
        if (destX != -1) {
            if (edgeAnimator != null) {
                edgeAnimator.cancel();
                edgeAnimator = null;
            }
            edgeAnimator = ValueAnimator.ofInt(layoutParams.x, destX).setDuration(
                    Math.abs(layoutParams.x - destX));
            edgeAnimator.addUpdateListener(new EdgeUpdateListener(this));
            edgeAnimator.start();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:

            // The status bar height is read from the system dimension resource at each press and
            // used by the drag offset below.
            int statusBarId = context.getResources().getIdentifier("status_bar_height", "dimen",
                    "android");
            if (statusBarId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(statusBarId);
            }

            // Offset of the finger inside the window, kept so dragging moves the window without
            // jumping under the finger.
            touchDownX = (int) event.getX();
            touchDownY = (int) event.getY();
            lastSpread = 0;
            downTime = System.currentTimeMillis();
            if (edgeAnimator != null) {
                edgeAnimator.cancel();
                edgeAnimator = null;
            }
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
                alphaAnimator = null;
            }
            moved = false;
            contentView.setAlpha(1.0f);
            // Returning false lets the view's own touch handling see the press, which is what
            // allows onClick to fire later.
            return false;
        case MotionEvent.ACTION_MOVE:
            // With scaling on and at least two pointers the window is resized; otherwise it
            // follows the finger.
            if (scalable && event.getPointerCount() > 1) {
                // two fingers: resize while keeping the aspect ratio
                float dx = event.getX(0) - event.getX(1);
                float dy = event.getY(0) - event.getY(1);
                float dist = (float) Math.sqrt(dy * dy + dx * dx);
                // A lastSpread of 0 marks the first two-finger sample after a press, which only
                // records the distance.
                if (lastSpread == 0) {
                    lastSpread = dist;
                } else if (lastSpread != dist) {
                    int delta = (int) (dist - lastSpread);
                    // Changes of one pixel or less are ignored.
                    if (Math.abs(delta) > 1.0f) {
                        int dw, dh;
                        dw = layoutParams.width + delta;
                        if (dw < (int) (baseWidth * 0.5f)) {
                            dw = (int) (baseWidth * 0.5f);
                        } else if (dw > (int) (baseWidth * 1.5f)) {
                            dw = (int) (baseWidth * 1.5f);
                        }
                        if (dw > windowManager.getDefaultDisplay().getWidth()) {
                            dw = windowManager.getDefaultDisplay().getWidth();
                        }
                        // Height follows the base aspect ratio: base 400 by 300, width 400 and the
                        // spread growing from 100 to 180 give width 480, inside 200 to 600, and
                        // height 360.
                        dh = baseHeight * dw / baseWidth;
                        // If the height would exceed the display it is capped and the width
                        // recomputed from it, keeping the ratio.
                        if (dh > windowManager.getDefaultDisplay().getHeight()) {
                            dh = windowManager.getDefaultDisplay().getHeight();
                            dw = baseWidth * dh / baseHeight;
                        }

                        lastSpread = dist;

                        layoutParams.width = dw;
                        layoutParams.height = dh;
                        if (!locked) {
                            windowManager.updateViewLayout(this, layoutParams);
                        }
                        snapToEdge();
                    }
                }
            } else {
                // Raw coordinates are screen based; subtracting the touch offset and
                // statusBarHeight gives the window origin.
                layoutParams.x = (int) (event.getRawX() - touchDownX);
                layoutParams.y = (int) (event.getRawY() - touchDownY - statusBarHeight);
                if (!locked) {
                    windowManager.updateViewLayout(this, layoutParams);
                }
            }
            break;
        // A press held longer than 200 ms counts as moved; the window then snaps and fades out
        // after the up event.
        case MotionEvent.ACTION_UP:
            if (!moved)
                moved = System.currentTimeMillis() - downTime > 200;
            snapToEdge();
            animateAlpha(5);
            // Returning true keeps the up event from the view's click handling, so only presses
            // that did not count as moved reach onClick.
            return moved;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (contentView != null) {
            // The id of contentView, not of the clicked view, picks the behaviour; the listener is
            // cast to WindowClickHandler because OnWindowClickListener declares no methods.
            switch (contentView.getId()) {
            case R.id.window_status:
                if (windowClickListener != null) {
                    ((WindowClickHandler) windowClickListener).onWindowClick(contentView);
                }
                break;
            case R.id.window_preview:
                long currentTimeMillis = System.currentTimeMillis();
                // Two clicks within 250 ms form a double click; resetting lastClickTime to 0 keeps
                // a third quick click from counting again.
                if (currentTimeMillis - lastClickTime < 250) {
                    lastClickTime = 0L;
                    if (windowClickListener != null) {
                        ((WindowClickHandler) windowClickListener).onWindowClick(contentView);
                    }
                } else {
                    lastClickTime = currentTimeMillis;
                }
                break;
            }
        }
    }

    public void setOnWindowClickListener(OnWindowClickListener onWindowClickListener) {
        this.windowClickListener = onWindowClickListener;
    }
}
