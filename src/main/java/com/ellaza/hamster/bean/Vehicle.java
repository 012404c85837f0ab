/*
 * Holds one tracked vehicle's measurements: its box in the frame, distance, speed, time to
 * collision, warning level and whether it is the vehicle straight ahead. Setters fill it one field
 * at a time, available tells whether a distance was measured, and clone copies another vehicle's
 * measurements into this one.
 */
package com.ellaza.hamster.bean;

/**
 * 车辆. rect is x, y, width, height in 1280x720 frame pixels; distance in metres; speed and the
 * own speed in km/h; collision time in seconds.
 */
public class Vehicle {

	private int[] rect = new int[4];
	private float distance;
	private float speed;
	private float collisionTime;
	/**
	 * Starts at BLUE, so a vehicle nobody has rated yet still carries a level rather than null.
	 */
	private VehicleWarnType warnType = VehicleWarnType.BLUE;
	private boolean front;
	private boolean cache;

	public int[] getRect() {
		return rect;
	}

	public void setRect(int[] rect) {
		this.rect = rect;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getCollisionTime() {
		return collisionTime;
	}

	public void setCollisionTime(float collisionTime) {
		this.collisionTime = collisionTime;
	}

	public VehicleWarnType getWarnType() {
		return warnType;
	}

	public void setWarnType(VehicleWarnType warnType) {
		this.warnType = warnType;
	}

	public boolean isFront() {
		return front;
	}

	public void setFront(boolean front) {
		this.front = front;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	/**
	 * A measured distance makes the vehicle usable for the collision checks.
	 */
	public boolean available() {
		return distance > 0;
	}

	/**
	 * Takes over the measured values of another vehicle; the cache flag stays.
	 */
	public void clone(Vehicle other) {
		// A copy of the array, so later writes into the other vehicle's rect leave this one
		// unchanged.
		rect = other.rect.clone();
		distance = other.distance;
		speed = other.speed;
		collisionTime = other.collisionTime;
		warnType = other.warnType;
		front = other.front;
	}
}
