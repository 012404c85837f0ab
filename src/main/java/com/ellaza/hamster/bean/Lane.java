/*
 * Lane detection result holding two point arrays, a departure state and an autoComplete flag. The
 * arrays are stored as given, so later changes by the caller show here.
 */
package com.ellaza.hamster.bean;

import android.graphics.Point;

/**
 * 车道线. Each side holds its near point at index 0 and its far point at index 1; a side that was
 * not found is an empty array. State 0 is no departure, 1 over the left line, 2 over the right.
 */
public class Lane {

	private Point[] leftPoints;
	private Point[] rightPoints;
	private int state;
	private boolean autoComplete;

	public Lane(Point[] leftPoints, Point[] rightPoints, int state) {
		this.leftPoints = leftPoints;
		this.rightPoints = rightPoints;
		this.state = state;
	}

	public Point[] getLeftPoints() {
		return leftPoints;
	}

	public Point[] getRightPoints() {
		return rightPoints;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setAutoComplete(boolean autoComplete) {
		this.autoComplete = autoComplete;
	}

	/**
	 * Both lines found, each with its near and far point.
	 */
	public boolean available() {
		// Needs at least two points on each side, so a found left line with an empty right side
		// gives false. A null array throws instead of returning false.
		return leftPoints.length > 1 && rightPoints.length > 1;
	}
}
