/*
 * Draws a transparent driver-assist overlay on a SurfaceView. Event-bus handlers store the latest
 * lane and vehicle list, and a background render loop repaints from those fields at a target of 18
 * frames per second. Each frame clears the canvas, fills the lane trapezoid with an animated
 * repeating gradient chosen by the warning state or by the first vehicle's warn type, then strokes
 * both lane edges with a fade. It then rings each vehicle and prints its distance. Detection
 * coordinates are taken as a 1280x720 frame and scaled by factors set in surfaceChanged, and
 * drawScene relies on the paints and scratch objects that surfaceCreated allocates.
 */
package com.zallalor.cardvr.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.dvr.detect.bus.event.SlidingEvent;
import dvrkit.core.app.bus.adas.AdasObjectsEvent;
import dvrkit.core.app.bus.adas.LaneEvent;

import com.zallalor.ardvr.R;
import com.ellaza.hamster.bean.Lane;
import com.ellaza.hamster.bean.Vehicle;
import com.ellaza.hamster.bean.VehicleWarnType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.Locale;

public class OverlaySurfaceViewKY extends SurfaceView implements SurfaceHolder.Callback {



    /**
     * Obtained once in the constructor; the render thread and surfaceDestroyed both lock and post
     * canvases through this same holder.
     */
    public SurfaceHolder surfaceHolder; // 用于控制SurfaceView
    /**
     * Also serves as the loop's run flag: RenderLoop keeps going only while this field refers to
     * its own thread, so nulling or replacing it stops the old loop after its current frame;
     * volatile makes that write visible to the render thread.
     */
    public volatile Thread renderThread; // 渲染线程

    /** 分别为当前需要绘制的车道信息和当前检测到的车辆信息 **/
    public volatile Lane currentLane;
    /**
     * Replaced whole by the event handlers and read once per frame by the render thread; volatile
     * makes each new reference visible across those threads.
     */
    public volatile List<Vehicle> vehicles;

    /**
     * Its parity picks the Up or Down colour array; it advances every third lane frame, so at 18
     * fps the lane stripes swap about six times a second.
     */
    public int scrollOffset = 0; // 渐变颜色切换计数
    /**
     * Multipliers from the 1280x720 detection space to surface pixels, e.g. a 1920x1080 surface
     * gives 1.5 for both; they stay 0 until surfaceChanged runs.
     */
    public float scaleX, scaleY;
    /**
     * Counts only frames in which a lane was drawn, so the stripe animation pauses while no lane
     * is known.
     */
    public int frameCounter = 0;
    /**
     * currentState picks the lane fill; pendingState is promoted into it by the timing rule at the
     * end of drawScene, and lastStateChangeTime holds the wall-clock millis of the last promotion,
     * with 0 meaning none yet.
     */
    public WarnState currentState = WarnState.NORMAL;
    public WarnState pendingState = WarnState.NORMAL;
    public long lastStateChangeTime = 0;
    private final static int DEFAULT_FRAME_RATE = 18; // 默认帧率
    public int frameRate = DEFAULT_FRAME_RATE; // 帧率
    /**
     * Integer division gives 1000 / 18 = 55 ms, about 18.2 fps; it is computed once at
     * construction, so assigning frameRate later does not change the interval.
     */
    public int frameInterval = 1000 / frameRate; // 每帧间隔时间（毫秒）

    /**
     * Shared by the lane fill, both lane edges and every vehicle ring; each use sets its own
     * style, shader, colour and width, so the order of the setter calls in drawScene matters.
     */
    public Paint linePaint;
    public Bitmap laneBitmap;
    public Bitmap blueCarBitmap;
    public Bitmap redCarBitmap;
    public Bitmap yellowCarBitmap;
    public Paint vehiclePaint;
    /**
     * arcBounds, textBounds and lanePath are scratch objects reused every frame so drawing
     * allocates no geometry.
     */
    public RectF arcBounds;
    public Rect textBounds;
    public Path lanePath;

    /**
     * Sixteen stops whose alpha rises in equal steps of 0x11 from 0x00 to 0xFF while the hue
     * alternates; with null positions the stops are evenly spaced and REPEAT tiles them beyond the
     * gradient line.
     */
    public static final int[] cyanGradientUp = {
            Color.parseColor("#0005E2FF"), // 青色 0%
            Color.parseColor("#11FFEC8B"), // 黄色 6.7%
            Color.parseColor("#2205E2FF"), // 青色 13.3%
            Color.parseColor("#33FFEC8B"), // 黄色 20%
            Color.parseColor("#4405E2FF"), // 青色 26.7%
            Color.parseColor("#55FFEC8B"), // 黄色 33.3%
            Color.parseColor("#6605E2FF"), // 青色 40%
            Color.parseColor("#77FFEC8B"), // 黄色 46.7%
            Color.parseColor("#8805E2FF"), // 青色 53.3%
            Color.parseColor("#99FFEC8B"), // 黄色 60%
            Color.parseColor("#AA05E2FF"), // 青色 66.7%
            Color.parseColor("#BBFFEC8B"), // 黄色 73.3%
            Color.parseColor("#CC05E2FF"), // 青色 80%
            Color.parseColor("#DDFFEC8B"), // 黄色 86.7%
            Color.parseColor("#EE05E2FF"), // 青色 93.3%
            Color.parseColor("#FFFFEC8B")  // 黄色 100%
    };

    /**
     * Same alpha ramp as the Up array but with the alternation starting on the other hue, so
     * swapping Up and Down flips the hue at every stop and the stripes appear to move.
     */
    public static final int[] cyanGradientDown = {
            Color.parseColor("#00FFEC8B"), // 黄色 0%
            Color.parseColor("#1105E2FF"), // 青色 6.7%
            Color.parseColor("#22FFEC8B"), // 黄色 13.3%
            Color.parseColor("#3305E2FF"), // 青色 20%
            Color.parseColor("#44FFEC8B"), // 黄色 26.7%
            Color.parseColor("#5505E2FF"), // 青色 33.3%
            Color.parseColor("#66FFEC8B"), // 黄色 40%
            Color.parseColor("#7705E2FF"), // 青色 46.7%
            Color.parseColor("#88FFEC8B"), // 黄色 53.3%
            Color.parseColor("#9905E2FF"), // 青色 60%
            Color.parseColor("#AAFFEC8B"), // 黄色 66.7%
            Color.parseColor("#BB05E2FF"), // 青色 73.3%
            Color.parseColor("#CCFFEC8B"), // 黄色 80%
            Color.parseColor("#DD05E2FF"), // 青色 86.7%
            Color.parseColor("#EEFFEC8B"), // 黄色 93.3%
            Color.parseColor("#FF05E2FF")  // 青色 100%
    };

    /**
     * Red counterpart of the Up ramp, used when a warning state is active or the first vehicle is
     * RED.
     */
    public static final int[] redGradientUp = {
            Color.parseColor("#00CD3333"), // 红色 0%
            Color.parseColor("#11FFEC8B"), // 黄色 6.7%
            Color.parseColor("#22CD3333"), // 红色 13.3%
            Color.parseColor("#33FFEC8B"), // 黄色 20%
            Color.parseColor("#44CD3333"), // 红色 26.7%
            Color.parseColor("#55FFEC8B"), // 黄色 33.3%
            Color.parseColor("#66CD3333"), // 红色 40%
            Color.parseColor("#77FFEC8B"), // 黄色 46.7%
            Color.parseColor("#88CD3333"), // 红色 53.3%
            Color.parseColor("#99FFEC8B"), // 黄色 60%
            Color.parseColor("#AACD3333"), // 红色 66.7%
            Color.parseColor("#BBFFEC8B"), // 黄色 73.3%
            Color.parseColor("#CCCD3333"), // 红色 80%
            Color.parseColor("#DDFFEC8B"), // 黄色 86.7%
            Color.parseColor("#EECD3333"), // 红色 93.3%
            Color.parseColor("#FFFFEC8B")  // 黄色 100%
    };

    /**
     * Paired with redGradientUp by scrollOffset parity in the same way as the cyan pair.
     */
    public static final int[] redGradientDown = {
            Color.parseColor("#00FFEC8B"), // 黄色 0%
            Color.parseColor("#11CD3333"), // 红色 6.7%
            Color.parseColor("#22FFEC8B"), // 黄色 13.3%
            Color.parseColor("#33CD3333"), // 红色 20%
            Color.parseColor("#44FFEC8B"), // 黄色 26.7%
            Color.parseColor("#55CD3333"), // 红色 33.3%
            Color.parseColor("#66FFEC8B"), // 黄色 40%
            Color.parseColor("#77CD3333"), // 红色 46.7%
            Color.parseColor("#88FFEC8B"), // 黄色 53.3%
            Color.parseColor("#99CD3333"), // 红色 60%
            Color.parseColor("#AAFFEC8B"), // 黄色 66.7%
            Color.parseColor("#BBCD3333"), // 红色 73.3%
            Color.parseColor("#CCFFEC8B"), // 黄色 80%
            Color.parseColor("#DDCD3333"), // 红色 86.7%
            Color.parseColor("#EEFFEC8B"), // 黄色 93.3%
            Color.parseColor("#FFCD3333")  // 红色 100%
    };

    /**
     * Selected for a first vehicle whose warn type is YELLOW; it follows the same 16-stop alpha
     * ramp.
     */
    public static final int[] amberGradientUp = {
            Color.parseColor("#0005E2FF"), // 青色 0%
            Color.parseColor("#11FFEC8B"), // 黄色 6.7%
            Color.parseColor("#2205E2FF"), // 青色 13.3%
            Color.parseColor("#33FFEC8B"), // 黄色 20%
            Color.parseColor("#4405E2FF"), // 青色 26.7%
            Color.parseColor("#55FFEC8B"), // 黄色 33.3%
            Color.parseColor("#6605E2FF"), // 青色 40%
            Color.parseColor("#77FFEC8B"), // 黄色 46.7%
            Color.parseColor("#8805E2FF"), // 青色 53.3%
            Color.parseColor("#99FFEC8B"), // 黄色 60%
            Color.parseColor("#AA05E2FF"), // 青色 66.7%
            Color.parseColor("#BBFFEC8B"), // 黄色 73.3%
            Color.parseColor("#CC05E2FF"), // 青色 80%
            Color.parseColor("#DDFFEC8B"), // 黄色 86.7%
            Color.parseColor("#EE05E2FF"), // 青色 93.3%
            Color.parseColor("#FFFFEC8B")  // 黄色 100%
    };

    /**
     * Down partner of amberGradientUp, chosen on odd scrollOffset values.
     */
    public static final int[] amberGradientDown = {
            Color.parseColor("#00FFEC8B"), // 黄色 0%
            Color.parseColor("#1105E2FF"), // 青色 6.7%
            Color.parseColor("#22FFEC8B"), // 黄色 13.3%
            Color.parseColor("#3305E2FF"), // 青色 20%
            Color.parseColor("#44FFEC8B"), // 黄色 26.7%
            Color.parseColor("#5505E2FF"), // 青色 33.3%
            Color.parseColor("#66FFEC8B"), // 黄色 40%
            Color.parseColor("#7705E2FF"), // 青色 46.7%
            Color.parseColor("#88FFEC8B"), // 黄色 53.3%
            Color.parseColor("#9905E2FF"), // 青色 60%
            Color.parseColor("#AAFFEC8B"), // 黄色 66.7%
            Color.parseColor("#BB05E2FF"), // 青色 73.3%
            Color.parseColor("#CCFFEC8B"), // 黄色 80%
            Color.parseColor("#DD05E2FF"), // 青色 86.7%
            Color.parseColor("#EEFFEC8B"), // 黄色 93.3%
            Color.parseColor("#FF05E2FF")  // 青色 100%
    };


    /**
     * Prepares the holder for an overlay surface; the lifecycle callbacks registered here, not the
     * constructor, allocate paints, bitmaps and the render thread.
     */
    public OverlaySurfaceViewKY(Context context) {
        super(context);
        this.surfaceHolder = getHolder();

        // A translucent format is what lets pixels cleared with PorterDuff CLEAR show whatever
        // lies beneath the surface.
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT); // 设置为透明
        surfaceHolder.setKeepScreenOn(true); // 保持屏幕常亮
        // From here on surfaceCreated, surfaceChanged and surfaceDestroyed drive the subscription,
        // the scale factors and the render thread.
        surfaceHolder.addCallback(this); // 添加回调
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL); // 设置SurfaceView类型为普通类型
        // Places this surface above the window that hosts the view, so the overlay sits over other
        // content.
        setZOrderOnTop(true);
        setZOrderMediaOverlay(true);
        throw null;
    }

    /**
     * Runs each time the surface comes up: it subscribes to the bus, rebuilds the paints and path,
     * decodes any bitmap that surfaceDestroyed released, then starts the loop.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // EventBus refuses to register a subscriber twice, so this call relies on surfaceDestroyed
        // having unregistered before the next creation.
        EventBus.getDefault().register(this);

        linePaint = new Paint();
        vehiclePaint = new Paint();
        arcBounds = new RectF();
        textBounds = new Rect();
        lanePath = new Path();

        if (laneBitmap == null)
            laneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ldw_line);

        if (blueCarBitmap == null)
            blueCarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blue_car);

        if (redCarBitmap == null)
            redCarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_car);

        if (yellowCarBitmap == null)
            yellowCarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_car);

        // A new render thread is started only when none is running; surfaceDestroyed ends the one
        // before.
        if (renderThread == null || !renderThread.isAlive()) {
            // The new thread is stored before it starts, so its loop condition holds from its
            // first check.
            renderThread = new Thread(new RenderLoop()); // 创建并启动渲染线程
            renderThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Scale against the 1280x720 reference, e.g. a 640x360 surface gives 0.5 on both axes;
        // Android calls this at least once after surfaceCreated.
        scaleX = w / 1280f;
        scaleY = h / 720f;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unsubscribing first stops further lane and vehicle updates before teardown.
        EventBus.getDefault().unregister(this);
        // the render loop runs while it is the view's render thread
        renderThread = null;

        // 回收Bitmap资源
        if (laneBitmap != null && !laneBitmap.isRecycled()) {
            // Nulling after recycle makes the next surfaceCreated decode fresh bitmaps instead of
            // keeping recycled ones.
            laneBitmap.recycle();
            laneBitmap = null;
        }
        if (blueCarBitmap != null && !blueCarBitmap.isRecycled()) {
            blueCarBitmap.recycle();
            blueCarBitmap = null;
        }

        if (redCarBitmap != null && !redCarBitmap.isRecycled()) {
            redCarBitmap.recycle();
            redCarBitmap = null;
        }

        if (yellowCarBitmap != null && !yellowCarBitmap.isRecycled()) {
            yellowCarBitmap.recycle();
            yellowCarBitmap = null;
        }

        // Posts one fully cleared frame so no stale overlay stays on screen; lockCanvas may return
        // null when the surface can no longer be drawn, hence the check.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (canvas != null) {
            // 清空画布内容
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Subscribe
    public void onLaneEvent(LaneEvent event) {
        // Subscribers with no thread mode run on the posting thread; the new lane shows from the
        // next frame the loop draws.
        currentLane = event.lane;
    }

    @Subscribe
    public void onVehicleEvent(AdasObjectsEvent event) {
        // Stored as given; drawScene reads each element's rect, front flag, warn type and distance
        // from this list.
        vehicles = event.vehicles;
    }

    @Subscribe
    public void onSlidingEvent(SlidingEvent event) {
        throw null;
    }


    /**
     * 渲染循环
     * 负责执行帧率控制和渲染内容绘制
     */
    public class RenderLoop implements Runnable {

        /**
         * Timing scratch values touched only by the render thread.
         */
        public long frameStartTime, frameEndTime, sleepTime;

        @Override
        public void run() {
            // uptimeMillis counts wall time, so time spent blocked in lockCanvas or posting also
            // reduces the sleep.
            while (renderThread == Thread.currentThread()) {
                // 记录帧开始时间
                frameStartTime = SystemClock.uptimeMillis();
                // 获取SurfaceView的Canvas
                Canvas canvas = surfaceHolder.lockCanvas();
                try {
                    // When no canvas is available the frame is skipped but the sleep below still
                    // runs, so the loop retries about once per interval instead of spinning.
                    if (canvas != null) {
                        // 清空Canvas内容
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        // 绘制相关内容
                        OverlaySurfaceViewKY.this.drawScene(canvas);
                        // 解锁Canvas并提交绘制内容
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                    // 记录帧结束时间
                    frameEndTime = SystemClock.uptimeMillis();
                    // 计算需要休眠的时间以控制帧率
                    sleepTime = frameInterval - frameEndTime + frameStartTime;
                    // Worked case: a frame taking 20 ms against the 55 ms interval sleeps 35 ms;
                    // one taking 70 ms gives -15, so the next frame starts at once with no
                    // catch-up.
                    if (sleepTime > 0) {
                        // 休眠以控制帧率
                        SystemClock.sleep(sleepTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The canvas locked at the top of this iteration must still be posted after a
                    // failure, or the next lockCanvas cannot get the surface. If posting was what
                    // failed, posting again fails too; the loop goes on.
                    try {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 绘制场景
     */
    public void drawScene(Canvas canvas) {
        // one read of the volatile list, so an event that replaces it cannot change it mid-frame
        List<Vehicle> vehicles = this.vehicles;

        // Reset at the top of every frame because the vehicle pass of the previous frame left
        // width 2 and a marker colour on this paint.
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.YELLOW);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);

        // Each side is read at index 0 and index 1, so both point arrays need at least two entries
        // once they are non-empty.
        if (null != currentLane) {
            if (currentLane.getLeftPoints().length > 0 && currentLane.getRightPoints().length > 0) {
                Point[] leftPoints = currentLane.getLeftPoints();
                Point[] rightPoints = currentLane.getRightPoints();
                // 将点坐标乘以缩放因子
                int top_left_x = (int) (leftPoints[0].x * scaleX);
                // Coordinates scale and then truncate toward zero, e.g. a point at (400, 300) with
                // scale 1.5 lands at (600, 450).
                int top_left_y = (int) (leftPoints[0].y * scaleY);
                int bottom_left_x = (int) (leftPoints[1].x * scaleX);
                int bottom_left_y = (int) (leftPoints[1].y * scaleY);
                int top_right_x = (int) (rightPoints[0].x * scaleX);
                int top_right_y = (int) (rightPoints[0].y * scaleY);
                int bottom_right_x = (int) (rightPoints[1].x * scaleX);
                int bottom_right_y = (int) (rightPoints[1].y * scaleY);

                // 根据告警状态设置填充区域的渐变色
                if (currentState != WarnState.NORMAL) {
                    // Any non-normal warning state makes the lane red whatever the vehicles
                    // report; the gradient runs along a vertical line at the larger top x, from
                    // the smaller bottom y to the larger top y, e.g. from y 690 up to y 460.
                    linePaint.setShader(new LinearGradient(
                            maxOf(top_left_x, top_right_x), minOf(bottom_left_y, bottom_right_y), // 渐变的起点
                            maxOf(top_left_x, top_right_x), maxOf(top_left_y, top_right_y),   // 渐变的终点
                            scrollOffset % 2 == 0 ? redGradientUp : redGradientDown, // 渐变颜色数组
                            null, // 渐变的颜色分布（均匀分布）
                            Shader.TileMode.REPEAT))
                    ;
                } else {
                    // With no vehicles, or a null first entry, the lane keeps the cyan animation.
                    if (vehicles == null || vehicles.size() <= 0 || (vehicles.get(0) == null)) {
                        linePaint.setShader(new LinearGradient(
                                maxOf(top_left_x, top_right_x), minOf(bottom_left_y, bottom_right_y), // 渐变的起点
                                maxOf(top_left_x, top_right_x), maxOf(top_left_y, top_right_y),   // 渐变的终点
                                scrollOffset % 2 == 0 ? cyanGradientUp : cyanGradientDown, // 渐变颜色数组
                                null, // 渐变的颜色分布（均匀分布）
                                Shader.TileMode.REPEAT))
                        ;
                    } else {
                        // Only the first vehicle in the list decides the lane colour.
                        switch (vehicles.get(0).getWarnType()) {
                            // BLUE gives the cyan ramp, YELLOW the amber ramp and RED the red
                            // ramp.
                            case BLUE:
                                linePaint.setShader(new LinearGradient(
                                        maxOf(top_left_x, top_right_x), minOf(bottom_left_y, bottom_right_y), // 渐变的起点
                                        maxOf(top_left_x, top_right_x), maxOf(top_left_y, top_right_y),   // 渐变的终点
                                        scrollOffset % 2 == 0 ? cyanGradientUp : cyanGradientDown, // 渐变颜色数组
                                        null, // 渐变的颜色分布（均匀分布）
                                        Shader.TileMode.REPEAT))
                                ;
                                break;
                            case YELLOW:
                                linePaint.setShader(new LinearGradient(
                                        maxOf(top_left_x, top_right_x), minOf(bottom_left_y, bottom_right_y), // 渐变的起点
                                        maxOf(top_left_x, top_right_x), maxOf(top_left_y, top_right_y),   // 渐变的终点
                                        scrollOffset % 2 == 0 ? amberGradientUp : amberGradientDown, // 渐变颜色数组
                                        null, // 渐变的颜色分布（均匀分布）
                                        Shader.TileMode.REPEAT))
                                ;
                                break;
                            case RED:
                                linePaint.setShader(new LinearGradient(
                                        maxOf(top_left_x, top_right_x), minOf(bottom_left_y, bottom_right_y), // 渐变的起点
                                        maxOf(top_left_x, top_right_x), maxOf(top_left_y, top_right_y),   // 渐变的终点
                                        scrollOffset % 2 == 0 ? redGradientUp : redGradientDown, // 渐变颜色数组
                                        null, // 渐变的颜色分布（均匀分布）
                                        Shader.TileMode.REPEAT))
                                ;
                                break;
                        }
                    }
                }

                // 构建填充区域
                lanePath.moveTo(top_left_x, top_left_y); // 左车道上端点
                // The four points trace a trapezoid top-left, bottom-left, bottom-right,
                // top-right; FILL closes the open contour back to the start.
                lanePath.lineTo(bottom_left_x, bottom_left_y); // 左车道下端点
                lanePath.lineTo(bottom_right_x, bottom_right_y); // 右车道下端点
                lanePath.lineTo(top_right_x, top_right_y); // 右车道上端点

                linePaint.setStyle(Paint.Style.FILL); // 改为填充样式
                canvas.drawPath(lanePath, linePaint); // 绘制填充区域

                // Without this reset the reused path would gather a new trapezoid every frame and
                // redraw all earlier ones.
                lanePath.reset(); // 重置路径，准备绘制后续部分

                linePaint.setShader(null); // 清除渐变色

                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setColor(Color.parseColor("#D6D6D6"));
                // 绘制左车道
                linePaint.setShader(new LinearGradient(
                        bottom_left_x, bottom_left_y, // 渐变的起点
                        top_left_x, top_left_y,   // 渐变的终点
                        0x00FFFFFF, // 起点颜色（透明白）
                        Color.WHITE, // 终点颜色
                        Shader.TileMode.CLAMP));
                // The stroke runs from bottom to top, so the shader fades the edge from
                // transparent at the bottom to opaque white at the top, and CLAMP holds the end
                // colours past each endpoint; width is still 3 from the frame start.
                canvas.drawLine(bottom_left_x, bottom_left_y, top_left_x, top_left_y, linePaint);

                // 绘制右车道
                linePaint.setColor(Color.parseColor("#D6D6D6"));
                linePaint.setShader(new LinearGradient(
                        bottom_right_x, bottom_right_y, // 渐变的起点
                        top_right_x, top_right_y,   // 渐变的终点
                        0x00FFFFFF, // 起点颜色（透明白）
                        Color.WHITE, // 终点颜色
                        Shader.TileMode.CLAMP));
                // Right edge uses the same fade, from its own bottom point to its own top point.
                canvas.drawLine(bottom_right_x, bottom_right_y, top_right_x, top_right_y, linePaint);

                // 关闭渐变与恢复默认
                linePaint.setPathEffect(null); // 清除路径效果
                // Clearing the shader lets the vehicle rings below use plain colours.
                linePaint.setShader(null); // 清除渐变色

                // E.g. frames 3, 6 and 9 bump scrollOffset, alternating the Up and Down arrays.
                frameCounter++;
                if (frameCounter % 3 == 0) {
                    scrollOffset++;
                }
            }
        }

        // Restores full opacity before the vehicle pass sets its marker colours on this paint.
        linePaint.setAlpha(255);
        if (null != vehicles) {
            for (int i = 0; i < vehicles.size(); i++) {
                Vehicle vehicle = vehicles.get(i);
                // The code treats the rect as left, top, width, height and grows the box by 8% of
                // its size on each side; e.g. [100, 200, 50, 40] at scale 1 gives x 96, y 196,
                // width 58 and height 46.
                int y = (int) ((vehicle.getRect()[1]) * scaleY - (vehicle.getRect()[3] * scaleY) * 0.08);
                int x = (int) ((vehicle.getRect()[0]) * scaleX - (vehicle.getRect()[2] * scaleX) * 0.08);
                int width = (int) ((vehicle.getRect()[2] * scaleX) * 1.16);
                int height = (int) ((vehicle.getRect()[3] * scaleY) * 1.16);

                // 设置车辆标识颜色
                if (vehicle.isFront()) {
                    // Only a front vehicle can turn red; YELLOW gets the same cyan colour as BLUE,
                    // and non-front vehicles are always cyan.
                    if (vehicle.getWarnType() == VehicleWarnType.BLUE) {
                        linePaint.setColor(Color.parseColor("#05E2FF"));
                        vehiclePaint.setColor(Color.parseColor("#05E2FF"));
                    } else {
                        switch (vehicle.getWarnType()) {
                            case YELLOW:
                                linePaint.setColor(Color.parseColor("#05E2FF"));
                                vehiclePaint.setColor(Color.parseColor("#05E2FF"));
                                break;
                            case RED:
                                linePaint.setColor(Color.parseColor("#CD3333"));
                                vehiclePaint.setColor(Color.parseColor("#CD3333"));
                                break;
                        }
                    }
                } else {
                    // 非前车默认为蓝色
                    linePaint.setColor(Color.parseColor("#05E2FF"));
                    vehiclePaint.setColor(Color.parseColor("#05E2FF"));
                }

                linePaint.setStrokeWidth(2); // 设置线宽
                // 绘制车辆图形
                int radius1;
                // The radius is half the longer side, e.g. 58x46 gives 29, centred at (125, 219);
                // width / 2 and height / 2 divide as ints before the float conversion.
                if (width > height) {
                    radius1 = width / 2;
                } else {
                    radius1 = height / 2;
                }
                // 找到矩形的中心点
                float cx = x + width / 2;
                float cy = y + height / 2;

                // 外圈圆
                canvas.drawCircle(cx, cy, radius1, linePaint);

                // 左右两侧的弧线，外扩四分之一半径
                arcBounds.set(x - radius1 / 4, y - radius1 / 4, x + width + radius1 / 4, y + height + radius1 / 4);
                // Both arcs lie on an oval grown by radius1 / 4 on every side (7 px for radius
                // 29); Android measures angles clockwise from 3 o'clock, so this spans -30 to 30
                // degrees on the right and the next one spans 150 to 210 on the left.
                canvas.drawArc(arcBounds, -30, 60, false, linePaint);

                arcBounds.set(x - radius1 / 4, y - radius1 / 4, x + width + radius1 / 4, y + height + radius1 / 4);
                canvas.drawArc(arcBounds, 150, 60, false, linePaint);

                // 半透明填充圆
                vehiclePaint.setStyle(Paint.Style.FILL);
                // An alpha of 50 out of 255 gives a fill about 20% opaque; alpha returns to 255
                // afterwards so the distance text draws opaque.
                vehiclePaint.setAlpha(50);
                canvas.drawCircle(cx, cy, radius1, vehiclePaint);
                vehiclePaint.setAlpha(255);

                // 设置距离文字颜色
                vehiclePaint.setColor(Color.parseColor("#FFEC8B"));

                float distance = vehicle.getDistance();
                // The cast truncates toward zero, so 12.9 prints as "12m"; Locale.US keeps ASCII
                // digits whatever the device locale.
                String distanceText = String.format(Locale.US, "%dm", (int) distance);
                if (null != distanceText) {
                    // Text size is a third of the expanded box width, e.g. 58 gives 19.
                    vehiclePaint.setTextSize(width / 3);
                    float textWidth = vehiclePaint.measureText(distanceText);
                    // textBounds has zero height and serves only for centerX and centerY; both
                    // branches centre the text on the box, up to int rounding, on a line width /
                    // 10 above its top.
                    if (textWidth <= (float) width) {
                        textBounds.set(x, y - (width / 10), (x + width), y - (width / 10));
                    } else {
                        int textLeft = (int) (x - (textWidth / 2.0f - width / 2));
                        textBounds.set(textLeft, y - (width / 10), (int) (textLeft + textWidth), y - (width / 10));
                    }

                    // 计算文本的基线位置
                    Paint.FontMetrics fontMetrics = vehiclePaint.getFontMetrics();
                    // Subtracting half of top plus bottom centres the glyphs vertically on that
                    // line; the draw below lifts the text a further 5 px.
                    int baseline = (int) (textBounds.centerY() - fontMetrics.top / 2 - fontMetrics.bottom / 2);

                    // 始终绘制阴影
                    vehiclePaint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.DKGRAY);

                    // 显示距离文字
                    canvas.drawText(distanceText, textBounds.centerX() - textWidth / 2, baseline - 5, vehiclePaint);
                }
            }
        }
        // Until a state has been promoted once and while nothing is pending, the state machine
        // below is skipped.
        if (lastStateChangeTime == 0 && pendingState == WarnState.NORMAL) {
            // 初始状态，无需绘制
            return;
        }

        // A pending warning is promoted at once, and after more than 2000 ms any pending value,
        // NORMAL included, is promoted; e.g. a warning promoted at time t becomes NORMAL on the
        // first frame after t + 2000 unless another warning was set first.
        if (System.currentTimeMillis() - lastStateChangeTime > 2000
                || (pendingState != WarnState.NORMAL && System.currentTimeMillis() - lastStateChangeTime <= 2000)) {
            // This uses the wall clock, unlike the render loop's uptime timing, so a system clock
            // change alters these windows.
            lastStateChangeTime = System.currentTimeMillis();
            currentState = pendingState;
            pendingState = WarnState.NORMAL;
        }

        switch (currentState) {
            case NORMAL:
                break;
            case RATE_LEFT:
                throw null;
            case TOP_CRASH:
                throw null;
            case RATE_RIGHT:
                throw null;
            case CAR_BACK:
                throw null;
            case TOP_START:
                throw null;
            case TOP_CAR_HMW:
                throw null;
            default:
                throw null;
        }
    }

    /**
     * Used with minOf to pick the gradient line's endpoints from the lane corners; on equal values
     * b is returned.
     */
    public final int maxOf(int a, int b) {
        return a > b ? a : b;
    }

    public final int minOf(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * NORMAL is the only state in which the lane fill follows the first vehicle's warn type.
     */
    public enum WarnState {
        // 正常状态
        NORMAL,
        RATE_LEFT,
        TOP_CRASH,
        RATE_RIGHT,
        CAR_BACK,
        TOP_START,
        TOP_CAR_HMW
    }

}
