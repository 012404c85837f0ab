/*
 * Draws a transparent driver-assist overlay on one child drawing surface: calibration guides, the
 * detected lane as a shaded trail with two lines, and a car icon plus distance label for each
 * detected vehicle. Lane and vehicle data arrive through two EventBus subscriber methods, which
 * store the latest value under `lock` and notify; a background RenderThread waits on that lock and
 * draws one frame per wakeup. While touchEnabled is set, the frame shows draggable horizon and
 * vertical guides instead, which onTouchEvent moves within limits. The static helpers take the
 * instance as an argument: loadResources creates the paints, path and rects that drawing needs,
 * updateSize derives scales and guide limits from the view size, and startRendering and
 * stopRendering start and end the thread. Guide position and calibration state are static, so
 * every instance shares them.
 */
package com.zallalor.cardvr.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import dvrkit.core.app.util.SettingsStore;
import dvrkit.core.app.bus.adas.LaneEvent;
import dvrkit.core.app.bus.adas.AdasObjectsEvent;

import com.zallalor.ardvr.R;
import com.zallalor.coreadas.ProcessResult;
import com.zallalor.coreadas.draw.BaseDraw;
import com.ellaza.hamster.AdasCore;
import com.ellaza.hamster.bean.AdasConfig;
import com.ellaza.hamster.bean.Lane;
import com.ellaza.hamster.bean.Vehicle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.Locale;

/**
 * Adds one drawing surface and two hidden buttons as child views; most state is public and is read
 * and written by the static helpers below.
 */
public class DrawRectangle extends BaseDraw {

    /**
     * Decoded once by loadResources and warped by leftMatrix and rightMatrix into the two lane
     * guide images drawn while not calibrated.
     */
    public Bitmap laneBitmap;
    /**
     * Car icons are chosen per vehicle by warn type; a front RED vehicle uses redCarBitmap, a
     * front YELLOW one uses yellowCarBitmap, and a front BLUE or a non-front vehicle uses
     * blueCarBitmap.
     */
    public Bitmap blueCarBitmap;
    public Bitmap redCarBitmap;
    public Bitmap yellowCarBitmap;
    /**
     * Reused for every lane trail; drawOverlay resets it after each fill so the next frame starts
     * from an empty path.
     */
    public Path trailPath;
    public Paint linePaint;
    public Paint strokePaint;
    public Paint textPaint;
    /**
     * Built on the first uncalibrated frame from the guide position and draw size, and kept
     * afterwards because they are only rebuilt while null.
     */
    public Matrix leftMatrix;
    public Matrix rightMatrix;
    public Rect textBounds;
    /**
     * View size in pixels, set by updateSize.
     */
    public int viewWidth, viewHeight;
    /**
     * Map detection coordinates in a 1280x720 frame to view pixels; a 1920x1080 view gives 1.5 for
     * both.
     */
    public float scaleX, scaleY;
    /**
     * Vertical offset of the sweeping line inside the 150 px calibration square; it steps 0, 5,
     * ..., 150 and then back to 0, one step per frame.
     */
    public int dashOffset;
    /**
     * Set by startRendering and cleared by stopRendering; the render thread checks it at the top
     * of its loop and again after each wakeup.
     */
    public boolean rendering;
    public TextureView textureView;
    public SurfaceView surfaceView;
    public Button okButton;
    public Button cancelButton;

    /**
     * Written by the EventBus subscribers under `lock` and read by the render thread while it
     * holds the same lock, so a frame sees one consistent value.
     */
    public volatile Lane lane;
    public volatile List<Vehicle> vehicles;
    /**
     * Selects guide drawing over the overlay in the render thread, and is also the value
     * onTouchEvent returns.
     */
    public boolean touchEnabled = false;

    /**
     * Loaded from preferences in the constructor and set automatically after enough lane frames;
     * while false the calibration aids are drawn.
     */
    public static boolean calibrated = false;
    /**
     * Counts the frames that had a two-point lane while not calibrated.
     */
    public static int calibrationIndex = 0;

    /**
     * Guide position in view pixels; drawOverlay treats 0 on either axis as not yet set and draws
     * nothing.
     */
    public static float guideX = 0;
    public static float guideY = 0;

    /**
     * A region at the top centre of the view, set by updateSize; a touch that starts inside it
     * begins no drag.
     */
    public int hitLeft, hitTop, hitRight, hitBottom;
    /**
     * Drag limits for the guides; drawGuides paints a guide red when it sits exactly on one of its
     * limits.
     */
    public float minGuideX, minGuideY;
    public float maxGuideX, maxGuideY;

    /**
     * Size of the area used to place the lane guide images, derived from the view size and the two
     * adjust values.
     */
    public float drawWidth, drawHeight;
    /**
     * Touch strips 60 px wide around each guide, refreshed by drawGuides; they stay empty until it
     * has drawn once, so no drag can start before that.
     */
    public Rect horizontalRect;
    public Rect verticalRect;
    public boolean draggingX = false;
    public boolean draggingY = false;
    /**
     * Added to the base width 640 and height 360 in updateSize, so 80 and 45 widen the placement
     * area by one eighth.
     */
    public int horizontalAdjust = 80;
    public int verticalAdjust = 45;

    /**
     * Guards the lane and vehicle handoff, serves as the wait and notify monitor, and is held for
     * each full frame drawn.
     */
    public final Object lock = new Object();

    /**
     * Builds the view with either a TextureView or a SurfaceView as its surface; drawing later
     * uses whichever of the two fields is non-null.
     */
    public DrawRectangle(Context context, boolean isTextureViewUse) {
        super(context);
        SharedPreferences prefs = context.getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE);
        // Overwrites the static flag, so creating a new instance resets calibration state for all
        // instances from the stored value.
        calibrated = prefs.getBoolean("sCalibrationOK", false);

        if (isTextureViewUse) {
            textureView = new TextureView(context);
            // Non-opaque, so the frame cleared to transparent shows the views below it.
            textureView.setOpaque(false);
            textureView.setSurfaceTextureListener(new TextureListener(this));

            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            textureView.setLayoutParams(layoutParams);
            addView(textureView);
        } else {
            surfaceView = new SurfaceView(context);
            // Places the surface above the window and other media surfaces; the transparent format
            // set below lets cleared pixels show the content underneath.
            surfaceView.setZOrderOnTop(true);
            surfaceView.setZOrderMediaOverlay(true);

            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
            SurfaceCallback surfaceCallback = new SurfaceCallback(this);
            surfaceHolder.addCallback(surfaceCallback);

            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            surfaceView.setLayoutParams(layoutParams);
            addView(surfaceView);
        }

        okButton = new Button(context);
        okButton.setGravity(Gravity.CENTER);
        okButton.setBackgroundResource(R.drawable.adjust_btn_selector);
        okButton.setTextSize(18);
        okButton.setTextColor(Color.parseColor("#f1f2f3"));
        okButton.setText(R.string.adjust_ok);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        // Top-left, 100 px in and 80 px down; the cancel button mirrors this at the top right.
        layoutParams.setMargins(100, 80, 0, 0);
        okButton.setLayoutParams(layoutParams);
        addView(okButton);

        // Both buttons start hidden; each click is handled by a listener given this instance.
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(new OkClickListener(this));

        cancelButton = new Button(context);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setBackgroundResource(R.drawable.adjust_btn_selector);
        cancelButton.setTextSize(18);
        cancelButton.setTextColor(Color.parseColor("#f1f2f3"));
        cancelButton.setText(R.string.adjust_cancel);

        FrameLayout.LayoutParams layoutParamsB =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        layoutParamsB.setMargins(0, 80, 100, 0);
        cancelButton.setLayoutParams(layoutParamsB);
        addView(cancelButton);

        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new CancelClickListener(this));
    }

    /**
     * Recycles each bitmap that is non-null and not yet recycled and nulls its field, so a second
     * call does nothing and a later loadResources decodes them again.
     */
    public static void recycleBitmaps(DrawRectangle dr) {
        if (dr.laneBitmap != null && !dr.laneBitmap.isRecycled()) {
            dr.laneBitmap.recycle();
            dr.laneBitmap = null;
        }
        if (dr.blueCarBitmap != null && !dr.blueCarBitmap.isRecycled()) {
            dr.blueCarBitmap.recycle();
            dr.blueCarBitmap = null;
        }
        if (dr.redCarBitmap != null && !dr.redCarBitmap.isRecycled()) {
            dr.redCarBitmap.recycle();
            dr.redCarBitmap = null;
        }
        if (dr.yellowCarBitmap != null && !dr.yellowCarBitmap.isRecycled()) {
            dr.yellowCarBitmap.recycle();
            dr.yellowCarBitmap = null;
        }
    }

    /**
     * Draws the vertical and horizontal guides for adjust mode. It needs loadResources to have
     * run, since it uses linePaint, textPaint and both touch strips. If no canvas can be locked,
     * nothing is drawn and nothing is posted.
     */
    public static void drawGuides(DrawRectangle dr) {
        Canvas canvas = null;
        if (dr.surfaceView != null) {
            canvas = dr.surfaceView.getHolder().lockCanvas();
        } else if (dr.textureView != null) {
            canvas = dr.textureView.lockCanvas();
        }
        if (canvas != null) {
            try {
                // Clears the whole canvas to transparent so the previous frame does not remain.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                dr.linePaint.setStrokeWidth(2);
                dr.textPaint.setColor(Color.GREEN);
                dr.textPaint.setTextSize(30);

                // Red only when the guide equals a drag limit exactly, which is where onTouchEvent
                // clamps it.
                if (guideX == dr.minGuideX || guideX == dr.maxGuideX) {
                    dr.linePaint.setColor(Color.RED);
                } else {
                    dr.linePaint.setColor(Color.GREEN);
                }
                canvas.drawLine(guideX, 0, guideX, dr.viewHeight, dr.linePaint);
                // Integer division: for a 720 px view, 720 / 5 * 4 gives 576, so the label sits at
                // four fifths of the height.
                canvas.drawText(dr.getResources().getString(R.string.vertical), guideX, dr.viewHeight / 5 * 4, dr.textPaint);
                // A vertical strip 30 px to each side of the line; guideX 640 gives 610 to 670
                // across the full height.
                dr.verticalRect.set((int) guideX - 30, 0, (int) guideX + 30, dr.viewHeight);

                if (guideY == dr.minGuideY || guideY == dr.maxGuideY) {
                    dr.linePaint.setColor(Color.RED);
                } else {
                    dr.linePaint.setColor(Color.GREEN);
                }
                canvas.drawLine(0, guideY, dr.viewWidth, guideY, dr.linePaint);
                canvas.drawText(dr.getResources().getString(R.string.horizon), dr.viewWidth / 10, guideY - 10, dr.textPaint);
                dr.horizontalRect.set(0, (int) guideY - 30, dr.viewWidth, (int) guideY + 30);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when drawing threw, so the locked canvas is always posted and
                // released.
                if (dr.surfaceView != null) {
                    dr.surfaceView.getHolder().unlockCanvasAndPost(canvas);
                } else if (dr.textureView != null) {
                    dr.textureView.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Decodes each bitmap only if its field is null, so it can follow recycleBitmaps; the path,
     * paints and rects are replaced with new objects on every call.
     */
    public static void loadResources(DrawRectangle dr) {
        if (dr.laneBitmap == null) {
            dr.laneBitmap = BitmapFactory.decodeResource(dr.getResources(), R.drawable.ldw_line);
        }
        if (dr.blueCarBitmap == null) {
            dr.blueCarBitmap = BitmapFactory.decodeResource(dr.getResources(), R.drawable.blue_car);
        }
        if (dr.redCarBitmap == null) {
            dr.redCarBitmap = BitmapFactory.decodeResource(dr.getResources(), R.drawable.red_car);
        }
        if (dr.yellowCarBitmap == null) {
            dr.yellowCarBitmap = BitmapFactory.decodeResource(dr.getResources(), R.drawable.yellow_car);
        }
        dr.trailPath = new Path();
        dr.linePaint = new Paint();
        dr.textPaint = new Paint();
        dr.strokePaint = new Paint();
        // Used only to draw bitmaps.
        dr.strokePaint.setStyle(Paint.Style.STROKE);

        dr.horizontalRect = new Rect();
        dr.verticalRect = new Rect();
        dr.textBounds = new Rect();
    }

    /**
     * Registers for lane and vehicle events on every call, but starts a render thread only when
     * one is not already marked running.
     */
    public static void startRendering(DrawRectangle dr) {
        EventBus.getDefault().register(dr);
        if (!dr.rendering) {
            dr.rendering = true;
            synchronized (dr.lock) {
                // An inner-class instance, so the thread reads this instance's fields and lock.
                new Thread(dr.new RenderThread()).start();
            }
        }
    }

    /**
     * Derives scale factors, guide position, placement size, touch region and drag limits from the
     * view size. For 1920x1080: scales 1.5, drawWidth 2.4 * 720 = 1728, drawHeight 2.4 * 405 =
     * 972, hit region 852 to 1068 by 10 to 108, X limits 640 to 1280, Y limits 405 to 720.
     */
    public static void updateSize(DrawRectangle dr, int viewWidth, int viewHeight) {
        dr.viewWidth = viewWidth;
        dr.viewHeight = viewHeight;
        dr.scaleX = 1.0f * dr.viewWidth / 1280.0F;
        dr.scaleY = 1.0f * dr.viewHeight / 720.0F;
        // The stored guide point is in 1280x720 units; when no config is available the static
        // guides keep their previous values.
        AdasConfig config = AdasCore.getInstance().getAdasConfig();
        if (config != null) {
            guideX = config.getX() * dr.scaleX;
            guideY = config.getY() * dr.scaleY;
        }

        // 1920 / 800 * (640 + 80) gives 1728.
        dr.drawWidth = dr.viewWidth / 800f * (640 + dr.horizontalAdjust);
        dr.drawHeight = dr.viewHeight / 450f * (360 + dr.verticalAdjust);

        int w = dr.viewWidth / 2;
        int h = dr.viewHeight / 10;
        // Centred horizontally, as wide as one fifth of the view height; the same height/10 also
        // sets its bottom edge.
        dr.hitLeft = w - h;
        dr.hitTop = 10;
        dr.hitRight = w + h;
        dr.hitBottom = h;

        int mx = dr.viewWidth / 3;
        dr.minGuideX = mx;
        int my = dr.viewHeight / 2;
        // One eighth of the height above the middle; the lower limit is one sixth below it.
        dr.minGuideY = my - dr.viewHeight / 8;
        dr.maxGuideX = dr.viewWidth - mx;
        dr.maxGuideY = my + dr.viewHeight / 6;
    }

    /**
     * Stores only the latest lane; if the thread is drawing rather than waiting, the notify is
     * lost and the next frame waits for a later event.
     */
    @Subscribe
    public void onLaneEvent(LaneEvent event) {
        synchronized (lock) {
            lane = event.lane;
            lock.notifyAll();
        }
    }

    /**
     * Same handoff as onLaneEvent, for the vehicle list.
     */
    @Subscribe
    public void onVehicleEvent(AdasObjectsEvent event) {
        synchronized (lock) {
            vehicles = event.vehicles;
            lock.notifyAll();
        }
    }

    /**
     * Loops until rendering is cleared, drawing one frame per notify received while waiting.
     */
    public final class RenderThread implements Runnable {

        @Override
        public void run() {
            Log.i("DrawRectangle", "Working start");
            while (rendering) {
                synchronized (lock) {
                    try {
                        // checked under the lock, so a stopRendering just before cannot be missed
                        if (rendering) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is printed and the loop goes on to the rendering check.
                        e.printStackTrace();
                    }
                }
                // Checked again after waking, so the notify from stopRendering ends the loop
                // without drawing a final frame.
                if (rendering) {
                    // Drawing holds the lock, so subscribers block until the frame is done and
                    // lane and vehicles cannot change mid-frame.
                    synchronized (lock) {
                        if (touchEnabled) {
                            drawGuides(DrawRectangle.this);
                        } else {
                            drawOverlay();
                        }
                    }
                }
            }
            Log.i("DrawRectangle", "Working end");
        }
    }

    /**
     * Draws one overlay frame: calibration aids while not calibrated, then the lane if present,
     * then every vehicle. Any exception stops the rest of the frame but the canvas is still
     * posted.
     */
    public final void drawOverlay() {
        // skip drawing until the guide position is set
        if (guideX == 0 || guideY == 0) {
            return;
        }

        Canvas canvas = null;
        if (surfaceView != null) {
            canvas = surfaceView.getHolder().lockCanvas();
        } else if (textureView != null) {
            canvas = textureView.lockCanvas();
        }
        if (canvas != null) {
            try {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                // Calibration aids: a crosshair, corner brackets, a sweeping line and two warped
                // lane images, all placed around the guide point.
                if (!calibrated) {
                    linePaint.setColor(Color.GREEN);
                    linePaint.setStyle(Paint.Style.STROKE);
                    linePaint.setStrokeWidth(5);

                    // A 300 px horizontal line centred on the guide point, with a 16 px vertical
                    // tick through the centre and 6 px ticks at both ends.
                    canvas.drawLine(guideX - 150, guideY, guideX + 150, guideY, linePaint);
                    canvas.drawLine(guideX, guideY - 8, guideX, guideY + 8, linePaint);

                    canvas.drawLine(guideX - 150, guideY - 3, guideX - 150, guideY + 3, linePaint);
                    canvas.drawLine(guideX + 150, guideY - 3, guideX + 150, guideY + 3, linePaint);

                    // Eight 20 px segments, two per corner, forming brackets around a 150 px
                    // square centred on the guide point.
                    float[] pts = {guideX - 75, guideY - 75, guideX - 55, guideY - 75, guideX - 75, guideY - 75, guideX - 75, guideY - 55,
                            guideX + 75, guideY - 75, guideX + 55, guideY - 75, guideX + 75, guideY - 75, guideX + 75, guideY - 55,
                            guideX - 75, guideY + 75, guideX - 55, guideY + 75, guideX - 75, guideY + 75, guideX - 75, guideY + 55,
                            guideX + 75, guideY + 75, guideX + 55, guideY + 75, guideX + 75, guideY + 75, guideX + 75, guideY + 55};
                    canvas.drawLines(pts, linePaint);

                    linePaint.setStrokeWidth(2);
                    // Sweeps down the square from its top edge by dashOffset.
                    canvas.drawLine(guideX - 75, guideY - 75 + dashOffset, guideX + 75, guideY - 75 + dashOffset, linePaint);
                    if (dashOffset < 150) {
                        dashOffset += 5;
                    } else {
                        dashOffset = 0;
                    }

                    if (leftMatrix == null || rightMatrix == null) {
                        // The bitmap's four corners, clockwise from top-left; src.length >> 1
                        // gives 4 point pairs for setPolyToPoly.
                        float[] src = {0, 0, laneBitmap.getWidth(), 0, laneBitmap.getWidth(), laneBitmap.getHeight(), 0, laneBitmap.getHeight()};
                        // With guideX 960, guideY 540, drawWidth 1728 and drawHeight 972, the left
                        // image runs from a 20 px top edge at 853.6 to 873.6 on y 594 down to a 50
                        // px bottom edge at 564.4 to 614.4 on y 783.
                        float[] dstl = {guideX - drawWidth / 20.0f - 20, guideY + drawHeight / 18.0f,
                                guideX - drawWidth / 20.0f, guideY + drawHeight / 18.0f,
                                guideX - drawWidth / 5.0f, guideY + drawHeight / 4.0f,
                                guideX - drawWidth / 5.0f - 50, guideY + drawHeight / 4.0f};
                        leftMatrix = new Matrix();
                        leftMatrix.setPolyToPoly(src, 0, dstl, 0, src.length >> 1);

                        // Mirror of the left quad about guideX: 20 px wide at the top, 50 px at
                        // the bottom, slanting right.
                        float[] dstr = {guideX + drawWidth / 20.0f, guideY + drawHeight / 18.0f,
                                guideX + drawWidth / 20.0f + 20, guideY + drawHeight / 18.0f,
                                guideX + drawWidth / 5.0f + 50, guideY + drawHeight / 4.0f,
                                guideX + drawWidth / 5.0f, guideY + drawHeight / 4.0f};
                        rightMatrix = new Matrix();
                        rightMatrix.setPolyToPoly(src, 0, dstr, 0, src.length >> 1);
                    }

                    canvas.drawBitmap(laneBitmap, leftMatrix, strokePaint);
                    canvas.drawBitmap(laneBitmap, rightMatrix, strokePaint);
                }

                if (lane != null) {
                    // The lane is drawn only when each side has exactly two points, index 0 being
                    // the near end and 1 the far end.
                    if (lane.getLeftPoints().length == 2 && lane.getRightPoints().length == 2) {
                        linePaint.setAntiAlias(true);
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setStrokeWidth(3);

                        Point[] leftLaneP = lane.getLeftPoints();
                        Point[] rightLaneP = lane.getRightPoints();
                        // Scaled to view pixels and truncated; x 640 at scale 1.5 gives 960.
                        int leftNearX = (int) (leftLaneP[0].x * scaleX);
                        int leftNearY = (int) (leftLaneP[0].y * scaleY);
                        int leftFarX = (int) (leftLaneP[1].x * scaleX);
                        int leftFarY = (int) (leftLaneP[1].y * scaleY);
                        int rightNearX = (int) (rightLaneP[0].x * scaleX);
                        int rightNearY = (int) (rightLaneP[0].y * scaleY);
                        int rightFarX = (int) (rightLaneP[1].x * scaleX);
                        int rightFarY = (int) (rightLaneP[1].y * scaleY);

                        int laneColor = Color.parseColor("#BB05E2FF");// BB透明度 Ocean
                        if (vehicles != null && !vehicles.isEmpty()) {
                            Vehicle tmp = vehicles.get(0);
                            if (tmp.isFront()) {
                                // Lane colour depends only on the first vehicle, and only when it
                                // is a front vehicle. Warn types other than RED keep the default
                                // colour.
                                switch (tmp.getWarnType()) {
                                    case BLUE:
                                        laneColor = Color.parseColor("#BB05E2FF");
                                        break;
                                    case YELLOW:
                                        laneColor = Color.parseColor("#BB05E2FF");
                                        break;
                                    case RED:
                                        laneColor = Color.parseColor("#BBCD3333");// Flame
                                        break;
                                }
                            }
                        }
                        linePaint.setColor(laneColor);

                        // draw lane trail
                        linePaint.setShader(new LinearGradient(max(leftNearX, rightNearX), min(leftFarY, rightFarY), max(leftNearX, rightNearX), max(leftNearY, rightNearY),
                                laneColor, 0x000000, Shader.TileMode.CLAMP));
                        // Closed quadrilateral: left near, left far, right far, right near.
                        trailPath.moveTo(leftNearX, leftNearY);
                        trailPath.lineTo(leftFarX, leftFarY);
                        trailPath.lineTo(rightFarX, rightFarY);
                        trailPath.lineTo(rightNearX, rightNearY);
                        linePaint.setStyle(Paint.Style.FILL);
                        canvas.drawPath(trailPath, linePaint);
                        trailPath.reset();

                        // draw lane line
                        linePaint.setShader(null);
                        linePaint.setStyle(Paint.Style.STROKE);
                        // Each line gets its own vertical gradient from its near point upward;
                        // CLAMP keeps the end colours beyond the gradient span.
                        linePaint.setShader(new LinearGradient(leftNearX, leftNearY, leftNearX, leftFarY,
                                laneColor, 0x000000, Shader.TileMode.CLAMP));
                        canvas.drawLine(leftFarX, leftFarY, leftNearX, leftNearY, linePaint);

                        linePaint.setColor(laneColor);
                        linePaint.setShader(new LinearGradient(rightNearX, rightNearY, rightNearX, leftFarY,
                                laneColor, 0x000000, Shader.TileMode.CLAMP));

                        canvas.drawLine(rightFarX, rightFarY, rightNearX, rightNearY, linePaint);

                        // Clears shader and path effect so the vehicle pass starts from a plain
                        // paint.
                        linePaint.setPathEffect(null);
                        linePaint.setShader(null);

                        if (!calibrated) {// auto calibration
                            Log.i("MyAdas", "sCalibrationIndex: " + calibrationIndex);
                            // Post-increment: the check sees 0, 1, ..., so calibrated becomes true
                            // on the 202nd such frame, and the flag is saved under the same key
                            // name the constructor reads.
                            if (calibrationIndex++ > 200) {
                                calibrated = true;
                                SettingsStore.putBoolean(getContext(), "sCalibrationOK", true);
                            }
                        }
                    }
                }

                // Each vehicle rect is x, y, width, height in 1280x720 units, scaled to view
                // pixels like the lane points.
                if (vehicles != null) {
                    for (int i = 0; i < vehicles.size(); i++) {
                        Vehicle tmp = vehicles.get(i);
                        int x = (int) (tmp.getRect()[0] * scaleX);
                        int y = (int) (tmp.getRect()[1] * scaleY);
                        int w = (int) (tmp.getRect()[2] * scaleX);
                        int h = (int) (tmp.getRect()[3] * scaleY);

                        // Stays null for a front vehicle whose warn type is none of BLUE, YELLOW
                        // or RED; then no icon is drawn, but the label still is, in textPaint's
                        // previous colour.
                        Bitmap bitmap = null;
                        if (tmp.isFront()) {
                            switch (tmp.getWarnType()) {
                                case BLUE:
                                    textPaint.setColor(Color.parseColor("#BB05E2FF"));
                                    bitmap = scaleBitmap(blueCarBitmap, w, h);
                                    break;
                                case YELLOW:
                                    textPaint.setColor(Color.parseColor("#BB05E2FF"));
                                    bitmap = scaleBitmap(yellowCarBitmap, w, h);
                                    break;
                                case RED:
                                    textPaint.setColor(Color.parseColor("#BBCD3333"));
                                    bitmap = scaleBitmap(redCarBitmap, w, h);
                                    break;
                            }
                        } else {
                            textPaint.setColor(Color.parseColor("#BB05E2FF"));
                            bitmap = scaleBitmap(blueCarBitmap, w, h);
                        }
                        if (bitmap != null) {
                            canvas.drawBitmap(bitmap, x, y, strokePaint);
                            // A new scaled bitmap is made per vehicle per frame, so it is recycled
                            // right after drawing; at the car image's own size createBitmap hands
                            // back the shared image itself, which stays.
                            if (bitmap != blueCarBitmap && bitmap != yellowCarBitmap && bitmap != redCarBitmap) {
                                bitmap.recycle();
                            }
                        }

                        // Locale.US gives a dot as separator; a distance of 12.34 prints as 12.3m.
                        String dist = String.format(Locale.US, "%.1fm", tmp.getDistance());
                        // Text size is one third of the box width; a 150 px box gives 50 px text.
                        textPaint.setTextSize(w / 3);
                        float tw = textPaint.measureText(dist);
                        // If the label fits, its bounds span the box; if not, they are centred
                        // over it. x 100, w 90, tw 120 gives offset 100 - (60 - 45) = 85, so
                        // bounds 85 to 205. Either way the bounds have zero height at w/10 above
                        // the box top.
                        if (tw <= w) {
                            int offset = w / 10;
                            textBounds.set(x, y - offset, x + w, y - offset);
                        } else {
                            int offset = (int) (x - (tw / 2 - w / 2));
                            textBounds.set(offset, y - w / 10, (int) (offset + tw), y - w / 10);
                        }

                        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                        // Subtracting half of top plus bottom centres the glyphs vertically on
                        // centerY; top -40 and bottom 10 move the baseline 15 px below it.
                        int baseline = (int) (textBounds.centerY() - fontMetrics.top / 2 - fontMetrics.bottom / 2);

                        // The shadow stays on textPaint and so also applies to every later label.
                        textPaint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.DKGRAY);
                        canvas.drawText(dist, textBounds.centerX() - tw / 2, baseline - 5, textPaint);// gravity center
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (surfaceView != null) {
                    surfaceView.getHolder().unlockCanvasAndPost(canvas);
                } else if (textureView != null) {
                    textureView.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Scales the bitmap to the given size with filtering; a 200x100 icon asked for 150x75 gets
     * factors 0.75 on both axes.
     */
    public final Bitmap scaleBitmap(Bitmap bitmap, float newWidth, float newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Unregisters, then clears the flag before notifying under the lock, so a waiting render
     * thread wakes, sees rendering false and exits.
     */
    public final void stopRendering() {
        EventBus.getDefault().unregister(this);
        if (rendering) {
            rendering = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (linePaint != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    float y = event.getY();
                    // Touches that start inside the top-centre region begin no drag.
                    if (x > hitLeft && x < hitRight && y > hitTop && y < hitBottom) {
                    } else {
                        // The horizontal strip is tested first, so a touch where both strips cross
                        // drags the Y guide.
                        if (horizontalRect.contains((int) x, (int) y)) {
                            draggingY = true;
                        } else if (verticalRect.contains((int) x, (int) y)) {
                            draggingX = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves apply only in adjust mode; with maxGuideY 720, a finger at y 800
                    // leaves the guide at 720.
                    if (touchEnabled) {
                        if (draggingY) {
                            if (event.getY() >= maxGuideY) {
                                guideY = maxGuideY;
                            } else if (event.getY() <= minGuideY) {
                                guideY = minGuideY;
                            } else {
                                guideY = event.getY();
                            }
                        } else if (draggingX) {
                            if (event.getX() >= maxGuideX) {
                                guideX = maxGuideX;
                            } else if (event.getX() <= minGuideX) {
                                guideX = minGuideX;
                            } else {
                                guideX = event.getX();
                            }
                        }
                    }
                    break;
                // Releasing ends both drags, so the next move needs a fresh down on a strip.
                case MotionEvent.ACTION_UP:
                    draggingX = false;
                    draggingY = false;
                    break;
            }
        }
        // Events are consumed only in adjust mode; otherwise they pass to views underneath.
        return touchEnabled;
    }

    /**
     * Used for the lane trail gradient coordinates; on a tie it returns b.
     */
    public final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /**
     * On a tie it returns b, which has the same value as a.
     */
    public final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    /**
     * Does nothing; this view draws only from the data delivered by its EventBus subscribers.
     */
    @Override
    public void setDrawResult(ProcessResult result) {
    }
}
