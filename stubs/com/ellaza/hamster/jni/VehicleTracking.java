/*
 * Stand-in for the native ADAS library com.ellaza.hamster.jni (a .so that can't be had here):
 * plain Java that computes its answers from the frame's pixels.
 */
package com.ellaza.hamster.jni;

import com.ellaza.hamster.bean.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Follows the detected vehicles from frame to frame. Each frame's dark boxes are matched to the
 * tracks by overlap; a box's height gives its distance (a 1.5 m tall vehicle through a 1000 px
 * focal length), the change of distance over time its speed. The nearest vehicle spanning the
 * calibrated centre column is the front vehicle.
 */
public class VehicleTracking {

	private static final float FOCAL_PIXELS = 1000.0F;
	private static final float VEHICLE_HEIGHT = 1.5F;

	private final List<Track> tracks = new ArrayList<Track>();
	private int centreX;
	private int maxTrackCount = 4;
	private int maxLostCount = 4;
	private float speed; // own, km/h

	private static class Track {
		int[] rect;
		float distance;
		float speed;
		long time;
		int lost;
	}

	public VehicleTracking(int width, int height) {
		centreX = width / 2;
	}

	/**
	 * param holds the calibrated vanishing point x, y.
	 */
	public void init(int[] param, String workDir, int index) {
		centreX = param[0];
	}

	public void setMaxTrackCount(int maxTrackCount) {
		this.maxTrackCount = maxTrackCount;
	}

	public void setMaxLostCount(int maxLostCount) {
		this.maxLostCount = maxLostCount;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/**
	 * Takes detections (x, y, width, height each): a box overlapping a track moves it, another one
	 * starts a track while there is room.
	 */
	public synchronized void feed(int[] rects) {
		for (int i = 0; i + 3 < rects.length; i += 4) {
			int[] rect = {rects[i], rects[i + 1], rects[i + 2], rects[i + 3]};
			Track track = bestMatch(rect);
			if (track != null) {
				track.rect = rect;
			} else if (tracks.size() < maxTrackCount) {
				track = new Track();
				track.rect = rect;
				tracks.add(track);
			}
		}
	}

	/**
	 * Detections found on the given frame.
	 */
	public void update(int[] rects, byte[] frame) {
		feed(rects);
	}

	public synchronized void stop() {
		tracks.clear();
	}

	/**
	 * The tracked vehicles seen on this frame, nearest first.
	 */
	public synchronized List<Vehicle> track(byte[] frame) {
		int[] boxes = VehicleDetecter.detect(frame);
		long now = System.currentTimeMillis();
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		for (int t = tracks.size() - 1; t >= 0; t--) {
			Track track = tracks.get(t);
			int[] rect = null;
			int best = 0;
			for (int i = 0; i + 3 < boxes.length; i += 4) {
				int[] box = {boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3]};
				int overlap = overlap(track.rect, box);
				if (overlap > best) {
					best = overlap;
					rect = box;
				}
			}
			if (rect == null) {
				if (++track.lost > maxLostCount) {
					tracks.remove(t);
				}
				continue;
			}
			float distance = FOCAL_PIXELS * VEHICLE_HEIGHT / rect[3];
			if (track.time > 0 && now > track.time) {
				float closing = (distance - track.distance) / ((now - track.time) / 1000.0F) * 3.6F;
				track.speed = Math.max(0, speed + closing);
			} else {
				track.speed = speed;
			}
			track.rect = rect;
			track.distance = distance;
			track.time = now;
			track.lost = 0;
			Vehicle vehicle = new Vehicle();
			vehicle.setRect(rect);
			vehicle.setDistance(distance);
			vehicle.setSpeed(track.speed);
			vehicles.add(vehicle);
		}
		Collections.sort(vehicles, new Comparator<Vehicle>() {
			@Override
			public int compare(Vehicle a, Vehicle b) {
				return Float.compare(a.getDistance(), b.getDistance());
			}
		});
		for (Vehicle vehicle : vehicles) {
			int[] rect = vehicle.getRect();
			if (rect[0] <= centreX && centreX < rect[0] + rect[2]) {
				vehicle.setFront(true);
				break;
			}
		}
		return vehicles;
	}

	private Track bestMatch(int[] rect) {
		Track match = null;
		int best = 0;
		for (Track track : tracks) {
			int overlap = overlap(track.rect, rect);
			if (overlap > best) {
				best = overlap;
				match = track;
			}
		}
		return match;
	}

	private static int overlap(int[] a, int[] b) {
		int w = Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]);
		int h = Math.min(a[1] + a[3], b[1] + b[3]) - Math.max(a[1], b[1]);
		return w > 0 && h > 0 ? w * h : 0;
	}
}
