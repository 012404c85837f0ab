/*
 * Lane detection worker running at 12 fps. When the core is not paused and speed is above the
 * high-speed threshold, it asks the native engine for lane lines and fills short gaps with recent
 * good lanes. It then extends each line's second point and, if the two lines cross, moves both
 * tops to their intersection. A departure state passes WarningThrottle level 2 before any warning
 * callback, and every call reports its lane, possibly null, through onResult(2, ...).
 */
package com.ellaza.hamster.core;

import android.graphics.Point;

import com.ellaza.hamster.bean.Lane;
import com.ellaza.hamster.jni.LaneDetecter;
import com.ellaza.hamster.jni.NativeDecoder;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 车道线检测线程
 */
class LaneDetectorThread extends DetectorThread {
	
	/**
	 * Holds at most the two newest samples from recordWidth, oldest first.
	 */
	private volatile LinkedList<Float> recentValues = new LinkedList<>();
	private ResultInterceptor interceptor;
	/**
	 * Keeps up to five of the most recent available lanes, oldest first, used to fill frames that
	 * have no lane.
	 */
	private LinkedList<Lane> laneHistory = new LinkedList<>();
	private int continuousNoLaneNumber = 0; // no lane frame

	LaneDetectorThread(LaneDetecter engine, FrameBuffer frameBuffer,
		IAdasCallBack callback) {
		super(engine, frameBuffer, callback);
		setFps(DetectorThread.DETECT_FPS);
	}
	
	void setInterceptor(ResultInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	Lane detectLane(byte[] frameData, NativeDecoder engine) {
		Lane lane = null;
		if (!AdasCore.getInstance().isPaused()
			&& AdasCore.getInstance().getSpeed() > AdasCore.getHighSpeedThreshold()) {
			lane = (Lane) engine.process(frameData);
			// These counts come from the native result, taken before any lane is substituted from
			// history.
			int leftPointCount = lane.getLeftPoints().length;
			int rightPointCount = lane.getRightPoints().length;
			boolean isCarStatic = false;
			// Needs two samples; with fewer, the car is treated as moving.
			if (recentValues.size() > 1) {
				float lastWidthPixels = recentValues.peekLast();
				float firstWidthPixels = recentValues.peekFirst();
				if (Math.abs(lastWidthPixels - firstWidthPixels) <= 1) { // 变化不超过1,视为静止
					isCarStatic = true;
				} else {
					isCarStatic = false;
				}
			}
			if (isCarStatic) { // 车辆始终没动
				// A standing car drops its history, so old lanes are never used to fill gaps.
				laneHistory.clear();
				continuousNoLaneNumber = 0;
			}
			if (!lane.available()) { // 本次车道线不可用
				boolean allAvailable = allAvailable();
				// An empty history counts as all available. The counter limit allows 21 fills in a
				// row (counter 0 to 20); after that the unavailable native lane is passed on
				// unchanged.
				if (!isCarStatic && allAvailable
					&& continuousNoLaneNumber <= 20) { // 车辆在动、历史车道线都可用、连续补全次数未超上限
					// With an empty history this gives null, and the counter still goes up.
					lane = laneHistory.peekLast();
					if (lane != null) {
						lane.setAutoComplete(true); // 需要对车道线进行补全
					}
					continuousNoLaneNumber++;
				}
			} else {
				addLaneHistory(lane);
				continuousNoLaneNumber = 0;
			}
			if (lane != null && leftPointCount > 1 && rightPointCount > 1) {
				Point[] leftPoints = lane.getLeftPoints();
				int left0x = leftPoints[0].x;
				int left0y = leftPoints[0].y;
				int left1x = leftPoints[1].x;
				int left1y = leftPoints[1].y;
				Point[] rightPoints = lane.getRightPoints();
				int right0x = rightPoints[0].x;
				int right0y = rightPoints[0].y;
				int right1x = rightPoints[1].x;
				int right1y = rightPoints[1].y;
				// Pushes each line's second point a further 45% along its direction, with y
				// clamped at 0. For example, left (100,700)->(400,400) gets top (535,265), and
				// right (1200,700)->(900,400) gets (765,265).
				final double fudge = 0.45;
				lane.getLeftPoints()[1].x = (int) (left1x + (left1x - left0x)
					* fudge);
				lane.getLeftPoints()[1].y = (int) ((left1y - (left0y - left1y)
					* fudge) < 0 ? 0 : left1y - (left0y - left1y) * fudge);
				lane.getRightPoints()[1].x = (int) (right1x - (right0x - right1x)
					* fudge);
				lane.getRightPoints()[1].y = (int) ((right1y - (right0y - right1y)
					* fudge) < 0 ? 0
					: right1y - (right0y - right1y) * fudge);
				// Gives (0,0) unless the extended tops have crossed; in the example above 765 is
				// not left of 535, so the points stay as they are.
				Point point = computeIntersection(lane);
				if (point.x != 0 && point.y != 0) {
					lane.getLeftPoints()[1].x = point.x;
					lane.getRightPoints()[1].x = point.x;
					lane.getLeftPoints()[1].y = point.y;
					lane.getRightPoints()[1].y = point.y;
				}
			}
			// A nonzero state marks a departure; if the throttle refuses, the state is cleared, so
			// the reported lane shows none.
			if (lane != null && lane.getState() != 0) {
				if (!WarningThrottle.getInstance().requestLevel(2)) {
					lane.setState(0);
				} else {
					if (AdasCore.getInstance().getSpeed() >= AdasCore
						.getInstance().getAdasConfig().getLdwMinVelocity()) { // 车速满足最小启动条件
						if (!AdasCore.getInstance().isPaused()
							&& AdasCore.getInstance().getAdasConfig()
								.isLdwEnable()) {
							AdasCore.getInstance().getCallback()
								.onWarning(2);
						}
					}
				}
			}
		}
		AdasCore.getInstance().getCallback()
			.onResult(2, lane);
		return lane;
	}

	void recordWidth(float pixels) {
		// Keeps only the two newest values by removing the oldest when two are already present.
		if (recentValues.size() > 1) {
			recentValues.removeFirst();
		}
		recentValues.add(Float.valueOf(pixels));
	}

	void addLaneHistory(Lane lane) {
		// The size stays at most five, because the oldest entry goes before a sixth is added.
		if (laneHistory.size() > 4) {
			laneHistory.removeFirst();
		}
		laneHistory.add(lane);
	}
	
	@Override
	Object detect(byte[] frameData, NativeDecoder engine) {
		return detectLane(frameData, engine);
	}

	/**
	 * Returns true for an empty history.
	 */
	boolean allAvailable() {
		boolean result = true;
		for (Iterator<Lane> iterator = laneHistory.iterator(); iterator.hasNext();) {
			Lane lane = iterator.next();
			if (!lane.available()) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	@Override
	DetectorType getType() {
		return DetectorType.LANE;
	}

	@Override
	String getTag() {
		return "line";
	}

	@Override
	ResultInterceptor getInterceptor() {
		return interceptor;
	}
	
	/**
	 * Intersects the lines through each side's two points: setting y = l0y + kL(x - l0x) equal to
	 * y = r0y + kR(x - r0x) gives the x below. It is computed only when the right top lies left of
	 * the left top. For example, left (100,700)->(700,100) with slope -1 and right
	 * (1200,700)->(500,0) with slope 1 meet at (650,150); otherwise the method returns (0,0).
	 */
	Point computeIntersection(Lane lane) {
		Point[] leftPoints = lane.getLeftPoints();
		float left0x = leftPoints[0].x;
		float left0y = leftPoints[0].y;
		float left1x = leftPoints[1].x;
		float left1y = leftPoints[1].y;
		Point[] rightPoints = lane.getRightPoints();
		float right0x = rightPoints[0].x;
		float right0y = rightPoints[0].y;
		float right1x = rightPoints[1].x;
		float right1y = rightPoints[1].y;
		float x = 0;
		float y = 0;
		if (right1x < left1x) {

			float leftSlope = (left1y - left0y) / (left1x - left0x);
			float rightSlope = (right1y - right0y) / (right1x - right0x);
			x = (right0y - left0y + left0x * leftSlope - right0x * rightSlope)
				/ (leftSlope - rightSlope);
			y = (x - left0x) * leftSlope + left0y;
		}
		return new Point((int) x, (int) y);

	}

}
