/*
 * Shows speed as whole-number text with a unit, and animates a ring gauge on a transparent
 * SurfaceView: a faint 220° background arc and a stronger arc whose sweep in degrees equals the
 * speed value. setSpeed splits each change into 15 evenly spaced values, and a Handler draws one
 * of them per message through drawProgress. The surface callbacks cancel queued frames, and
 * surfaceChanged records the size and draws the current speed at once.
 */
package com.zallalor.cardvr.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallalor.ardvr.R;

/**
 * speed displayer
 * when speed changed it will show progress animation
 */
public class SpeedView extends FrameLayout {
	/**
	 * The 20 px stroke is centred on the oval's edge, so this inset keeps its outer half inside
	 * the surface.
	 */
	public float arcInset = 20.0f;
	public int width;
	public int height;
	public float currentSpeed = 0.0f;
	/**
	 * Frames of the current animation, filled by setSpeed; the last one is always the target
	 * speed.
	 */
	public float animationSteps [] = new float[15];
	/**
	 * Index of the next frame to draw; once it equals the array length the animation is over.
	 */
	public int stepIndex = 0;
	public TextView speedText;
	public TextView unitText;
	public SurfaceView surfaceView;
	public Paint paint;

	public SpeedView(Context context) {
		super(context);
		init(context);
	}
	public SpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	/**
	 * A Handler built with no arguments uses the looper of the thread that creates the view. Each
	 * message with what 0 draws one frame.
	 */
	public Handler animationHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			if(msg.what == 0) {
				if(stepIndex < animationSteps.length) {
					drawProgress(SpeedView.this, animationSteps[stepIndex]);
					++stepIndex;
					if(stepIndex < animationSteps.length) {
						// 500 / 15 is 33 ms by integer division, so the 15 frames take about half
						// a second.
						animationHandler.sendEmptyMessageDelayed(0, (500 / animationSteps.length));
					}
				}
			}
			
		}
	};
	public final void init(Context context) {
		setBackgroundResource(R.drawable.sport_speed_view_bg);
		
		surfaceView = new SurfaceView(context);
		surfaceView.setZOrderOnTop(true);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				animationHandler.removeMessages(0);
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
				// Cancelling queued frames here and in surfaceChanged stops them from drawing
				// before the size has been recorded.
				animationHandler.removeMessages(0);
				paint = new Paint();
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int w, int h) {
				animationHandler.removeMessages(0);
				width = w;
				height = h;
				// currentSpeed already holds the latest target, so this redraw shows the end state
				// rather than a frame partway through.
				drawProgress(SpeedView.this, currentSpeed);
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		surfaceView.setLayoutParams(params);
		addView(surfaceView);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		layout.setOrientation(LinearLayout.VERTICAL);
		addView(layout);
		
		speedText = new TextView(context);
		speedText.setTextColor(getResources().getColor(android.R.color.white));
		speedText.setGravity(Gravity.CENTER);
		speedText.setTypeface(Typeface.MONOSPACE);
		speedText.setTextSize(18);
		speedText.setText("" + (int)currentSpeed); 
		layout.addView(speedText);

		unitText = new TextView(context);
		unitText.setTextColor(getResources().getColor(android.R.color.white));
		unitText.setGravity(Gravity.CENTER);
		unitText.setTypeface(Typeface.MONOSPACE);
		unitText.setText("km/h");
		layout.addView(unitText);
	}
	
	public static void drawProgress(SpeedView sv, float angle) {
		Canvas canvas = sv.surfaceView.getHolder().lockCanvas();
		try {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			sv.paint.setStrokeWidth(20);
			sv.paint.setAntiAlias(true);
			sv.paint.setStyle(Paint.Style.STROKE);
			
			// For a 200x200 surface the oval spans 20 to 180 on both axes.
			RectF rect = new RectF(sv.arcInset, sv.arcInset, sv.width - sv.arcInset, sv.height - sv.arcInset);
			
			// draw background
			sv.paint.setColor(Color.parseColor("#22ED4852"));
			// Android arc angles run clockwise from the 3 o'clock position. Starting at 160 and
			// sweeping 220 ends at 20°, which leaves the gap at the bottom.
			canvas.drawArc(rect, 160, 220, false, sv.paint);
			
			// draw progress span
			sv.paint.setColor(Color.parseColor("#88ED4852"));
			// The speed value is used directly as degrees, so 110 fills half of the background
			// arc.
			canvas.drawArc(rect, 160, angle, false, sv.paint);
		}catch(Exception e){
			e.printStackTrace();
		}finally {
			// lockCanvas gives null while there is no surface; there is nothing to post then.
			if (canvas != null) {
				sv.surfaceView.getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	public void setSpeed(float speed) {
		// The text updates at once, and the cast truncates, so 59.9 shows as 59.
		speedText.setText("" + (int)speed);
		
		if(currentSpeed != speed) {
			// Queued frames are removed before animationSteps is overwritten, so the handler never
			// mixes frames from two ramps.
			animationHandler.removeMessages(0);
			
			// From 0 to 30: step 2 gives frames 0, 2, … 26, and the last frame is then set to
			// exactly 30.
			float step = (speed - currentSpeed) / animationSteps.length;
			for(int iter=0; iter<animationSteps.length; iter++) {
				animationSteps[iter] = currentSpeed + (iter * step);
				if(iter == (animationSteps.length-1)) {
					animationSteps[iter] = speed;
				}
			}
			
			// The target is stored now, so a change during an animation ramps from this target
			// rather than from the frame on screen.
			currentSpeed = speed;
			stepIndex = 0;
			// Draws the first frame at once; handleMessage queues the rest.
			animationHandler.sendEmptyMessage(0);
		}
	}
}
