/*
 * Draws a rolling altitude history as vertical bars rising from the lower rim of a circle on a
 * transparent SurfaceView, with the current reading and its unit as text above. surfaceChanged
 * sizes the circle and precomputes each pixel column's centre and rim; each setAltitude call then
 * adds one sample to a fixed-size window split across two lists, averages the window and redraws
 * every column relative to that average. setAltitude draws directly through lockCanvas and uses
 * the paint and bars that the surface callbacks set up; surfaceDestroyed discards the history.
 */
package com.zallalor.cardvr.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallalor.ardvr.R;

import java.util.ArrayList;
import java.util.LinkedList;

public class AltitudeView extends FrameLayout {
	public int width;
	/**
	 * Half the surface width less the 5 px stroke, so a 110 px wide surface gives 50.
	 */
	public float radius;
	public float altitude;
	public TextView altitudeText;
	public TextView unitText;
	public SurfaceView surfaceView;
	public Paint paint;
	
	// number of bars drawn at each edge of the circle
	public int edgeCount;
	
	// one vertical bar per pixel column of the circle
	public class BarSegment
	{
		/**
		 * Every column shares the circle's centre y; bottomY is where the column meets the lower
		 * rim. The constructor keeps only its first and third arguments.
		 */
		public float centerY;
		public float bottomY;
		public BarSegment(float y, float y1, float y2) {
			centerY = y;
			bottomY = y2;
		}
	}
	
	// bar segments from left to right
	public ArrayList<BarSegment> bars = new ArrayList<>();
	// history size should == (radius - 5) * 2 and recentAltitudes.size() <= historySize
	public int historySize;
	
	/**
	 * Together these hold the sample window: new samples go on the tail of recentAltitudes, and
	 * the oldest come off the head of previousAltitudes.
	 */
	public LinkedList<Float> recentAltitudes = new LinkedList<>();
	public LinkedList<Float> previousAltitudes = new LinkedList<>();
	
	public AltitudeView(Context context) {
		super(context);
		init(context);
	}

	public final void init(Context context) {
		setBackgroundResource(R.drawable.sport_speed_view_bg);
		
		surfaceView = new SurfaceView(context);
		surfaceView.setZOrderOnTop(true);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				// Dropping the history here means a new surface starts with an empty window and
				// gets its bars rebuilt in surfaceChanged.
				bars.clear();
				recentAltitudes.clear();
				previousAltitudes.clear();
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
				paint = new Paint();
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int w, int h) {
				width = w;
				int stroke = 5;
				radius = width / 2.0f - stroke;
				edgeCount = 5;
				// With width 110: radius 50, historySize 90 and barCount 100, which leaves exactly
				// 90 middle columns once 5 edge columns are taken from each side.
				historySize = (int)(2 * (radius - edgeCount * 1.0f));
				int barCount = (int)(radius * 2);
				// prepare bar's centerY and bottomY to speed up drawing
				bars.clear();
				for(int iter=0; iter<barCount; iter++) {
					float x = iter * 1.0f;
					// Half-chord height of the circle at column x. At x=0 it is 0, and at x=50
					// (the centre) it is 50.
					float y = (float)Math.sqrt(radius * radius - (radius - x) * (radius - x));
					// Shifting by the stroke keeps the circle 5 px inside the surface, which
					// matches the x offset of iter + 5 used when drawing.
					bars.add(new BarSegment(stroke+radius, stroke+radius-y, stroke+radius+y));
				}
				
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		surfaceView.setLayoutParams(params);
		addView(surfaceView);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
		layout.setOrientation(LinearLayout.VERTICAL);
		addView(layout);
		
		altitudeText = new TextView(context);
		altitudeText.setTextColor(getResources().getColor(android.R.color.white));
		altitudeText.setGravity(Gravity.CENTER);
		altitudeText.setTextSize(12);
		altitudeText.setText(String.format("%.1f", altitude));
		layout.addView(altitudeText);
		
		unitText = new TextView(context);
		unitText.setTextColor(getResources().getColor(android.R.color.white));
		unitText.setGravity(Gravity.CENTER);
		unitText.setText("m");
		layout.addView(unitText);
	}
	
	public AltitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AltitudeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs,defStyleAttr);
		init(context);
	}
	
	public void setAltitude(float altitude) {
		this.altitude = altitude;
		
		altitudeText.setText(String.format("%.1f", altitude));
		
		Canvas canvas = surfaceView.getHolder().lockCanvas();
		try {
			// Clears the whole surface to transparent so no bars from the previous frame remain.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			paint.setAntiAlias(false);
			paint.setStyle(Paint.Style.FILL);
			
			paint.setColor(Color.parseColor("#88ED4852"));
			
			// once the recent history is full, the two lists trade places
			if(recentAltitudes.size() == historySize) {
				Log.i("zzz","swap array");
				LinkedList<Float> swap = previousAltitudes;
				previousAltitudes = recentAltitudes;
				recentAltitudes = swap;
			}
			
			float lastX = 0, topY = 0, barted = 0;
			// the average altitude is drawn on the center line
			if(altitude != 0.0f) {
				for(int iter=0; iter<recentAltitudes.size(); iter++) {
					float value = recentAltitudes.get(iter);
					int sign = value > 0 ? 1 : (value == 0 ? 0 : -1);
				}
				for(int iter=0; iter<previousAltitudes.size(); iter++) {
					float value = previousAltitudes.get(iter);
					int sign = value > 0 ? 1 : (value == 0 ? 0 : -1);
				}
				
				recentAltitudes.addLast(altitude);
				// While the first window is filling, previous is empty, so the window grows by one
				// per call until it reaches historySize.
				if(!previousAltitudes.isEmpty()) {
					previousAltitudes.removeFirst();
				}
				
				int totalCount = recentAltitudes.size() + previousAltitudes.size();
				float sum = 0;
				for(int iter=0; iter<recentAltitudes.size(); iter++) {
					sum += recentAltitudes.get(iter);
				}
				for(int iter=0; iter<previousAltitudes.size(); iter++) {
					sum += previousAltitudes.get(iter);
				}
				// totalCount is at least 1 here because a sample was just appended.
				barted = sum / totalCount;
				
				Log.i("zzz","(" + altitude + ", " + barted + ")["+historySize+", "+recentAltitudes.size()+", "+previousAltitudes.size()+", "+totalCount+"]");
			} else {
				int totalCount = recentAltitudes.size() + previousAltitudes.size();
				float sum = 0;
				for(int iter=0; iter<recentAltitudes.size(); iter++) {
					sum += recentAltitudes.get(iter);
				}
				for(int iter=0; iter<previousAltitudes.size(); iter++) {
					sum += previousAltitudes.get(iter);
				}
				// The average is taken before the append, so an empty window needs the guard and
				// yields 0.
				barted = totalCount > 0 ? (sum / totalCount) : 0;
				
				recentAltitudes.addLast(barted);
				if(!previousAltitudes.isEmpty()) {
					previousAltitudes.removeFirst();
				}
				
				Log.i("zzz","(=0, " + barted + ")["+historySize+", "+recentAltitudes.size()+", "+previousAltitudes.size()+", "+totalCount+"]");
			}
			
			int barCount = bars.size();
			// c and p count how many recent and previous samples have been drawn, in that order,
			// across the middle columns.
			for(int iter=0,c=0,p=0; iter<barCount; iter++) {
				if(iter < edgeCount) {
					canvas.drawLine(iter + 5, bars.get(iter).bottomY, iter + 5, bars.get(iter).centerY, paint);
				} else if(iter >= barCount - edgeCount) {
					// c + p reaches historySize only when the window is full and every sample has
					// a column, so the right edge appears only then.
					if((c + p) == historySize) {
						canvas.drawLine(iter + 5, bars.get(iter).bottomY, iter + 5, bars.get(iter).centerY, paint);
					}
				} else if(c < recentAltitudes.size()) {
					// draw recent altitudes
					lastX = iter + 5;
					// A sample above the average makes the offset negative and lifts the bar above
					// the centre by 2 px per unit. For example, an average of 100 and a sample of
					// 103 put the top 6 px above the centre.
					topY = bars.get(iter).centerY + ((barted - recentAltitudes.get(c)) * 2);
					c++;
					// lastX and topY keep the top of the last recent bar for the marker drawn
					// after the loop.
					canvas.drawLine(lastX, bars.get(iter).bottomY, lastX, topY, paint);
				} else if(p < previousAltitudes.size()) {
					// draw previous altitudes
					float x = iter + 5;
					float y = bars.get(iter).centerY + ((barted - previousAltitudes.get(p)) * 2);
					p++;
					canvas.drawLine(x, bars.get(iter).bottomY, x, y, paint);
				}
				
			}
			
			// mark the top of the last recent altitude bar
			paint.setColor(Color.parseColor("#ED4852"));
			canvas.drawCircle(lastX, topY, 5, paint);
			canvas.rotate(-90, lastX, topY);
			
		}catch(Exception e){
			// Any drawing error is printed and the frame is dropped; the finally block still runs.
			e.printStackTrace();
		}finally {
			// This runs even when drawing throws, so a locked canvas gets released. lockCanvas
			// gives null while there is no surface; there is nothing to post then.
			if (canvas != null) {
				surfaceView.getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}
	
}
