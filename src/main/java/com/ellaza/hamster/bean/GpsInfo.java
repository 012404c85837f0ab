/*
 * Mutable GPS fix with latitude, longitude, time and speed. Only speed can be read back, and the
 * rest appear in toString.
 */
package com.ellaza.hamster.bean;

/**
 * GPS位置信息, speed in m/s as Location gives it.
 */
public class GpsInfo {

	private double lat;
	private double lon;
	private long time;
	private float speed;

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public float getSpeed() {
		// Multiply by 3.6 to get km/h: 10 m/s is 36 km/h.
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	@Override
	public String toString() {
		return "GpsInfo{lat=" + lat + ", lon=" + lon + ", time=" + time + ", speed=" + speed + '}';
	}
}
