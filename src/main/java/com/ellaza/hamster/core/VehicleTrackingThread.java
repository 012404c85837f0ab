/*
 * Tracks vehicles frame by frame on its own thread at 8 fps, using the same token-queue pacing as
 * DetectorThread. Each new VEHICLE_T frame is tracked only at low or high speed: the native
 * tracker runs, and a cached copy of the last front vehicle fills up to four missed frames. When
 * stopped, the thread starts timer tasks that check for the front vehicle moving off. It computes
 * closing-time and headway-time collision warnings, throttled through WarningThrottle, and hands
 * non-empty lists to the interceptor. pauseThread and sleepAndResume share this object's lock, so
 * the loop cannot undo a pause.
 */
package com.ellaza.hamster.core;

import com.ellaza.hamster.bean.Vehicle;
import com.ellaza.hamster.bean.VehicleWarnType;
import com.ellaza.hamster.jni.VehicleTracking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 车辆跟踪、前车碰撞预警、前车启动检测
 */

class VehicleTrackingThread extends Thread {

	/**
	 * Capacity 2; holds the NEXT token that lets run take the next frame.
	 */
	private final ArrayBlockingQueue<Integer> requestQueue;

	private ResultInterceptor interceptor;

	private Vehicle cachedVehicle = null; // 上次检测到的前车
	/**
	 * Counts the frames in a row in which the cache has been put back into the list; once it is
	 * above 3, the cache is dropped or left unused.
	 */
	private int missCount;
	/**
	 * Set after one collision-time warning attempt; cleared when the time recovers or when no
	 * front vehicle is present.
	 */
	private boolean collisionWarned = false;
	private ThreadLocal<Long> startTimes = new VehicleTimeLocal(this);
	private VehicleTracking tracking;
	private FrameRateLimiter rateLimiter;

	/**
	 * fcwScheduled is only read here, where it blocks the FVS timer; fvsScheduled and
	 * frontScheduled, once set, keep a second timer of that kind from being created.
	 */
	boolean fcwScheduled;
	boolean idle;
	boolean fvsScheduled; // FVS
	boolean frontScheduled;
	/**
	 * Kept across frames; it changes only when the tracker returns vehicles or a cached vehicle is
	 * put back.
	 */
	Vehicle nearestVehicle;
	FrameBuffer frameBuffer;
	Timer frontTimer;
	Timer fvsTimer;
	private boolean paused;

	VehicleTrackingThread(String name, VehicleTracking tracking,
		FrameBuffer frameBuffer) {
		super(name);
		this.requestQueue = new ArrayBlockingQueue<>(2);
		this.tracking = tracking;
		this.frameBuffer = frameBuffer;
		// 12 * 2 / 3 = 8 fps, which is a 125 ms interval.
		rateLimiter = new FrameRateLimiter(DetectorThread.DETECT_FPS * 2 / 3);
	}

	@Override
	public void run() {
		while (true) {
			try {
				while (true) {
					requestQueue.take();
					startTimes.set(System.currentTimeMillis());
					Frame frame = frameBuffer
						.takeFrame(DetectorType.VEHICLE_T);
					List<Vehicle> vehicles = null;
					// At speeds between the two thresholds, frames are taken but not tracked, and
					// no warnings run.
					if (frame != null && frame.getData() != null
						&& (AdasCore.getInstance().getSpeed() <= AdasCore
							.getLowSpeedThreshold() || AdasCore
							.getInstance().getSpeed() > AdasCore
							.getHighSpeedThreshold())) {

						vehicles = tracking.track(frame.getData());
						boolean isSameVehicle = false;

						if (vehicles != null && vehicles.size() > 0) {
							// The first element is treated as the nearest vehicle.
							nearestVehicle = vehicles.get(0);
							if (!nearestVehicle.isFront()) { // 非前车
								if (cachedVehicle == null
									|| missCount > 3) { // 达到连续检测上限或者当前没有缓存对象
									missCount = 0;
									cachedVehicle = null;
								} else {
									// Looks for a detected box covering more than 60% of the
									// cached one; if none is found, the cached front vehicle goes
									// in at index 0 and becomes nearest.
									for (Iterator<Vehicle> iterator = vehicles
										.iterator(); iterator
										.hasNext();) {
										Vehicle vc = iterator
											.next();
										isSameVehicle = overlapsSignificantly(
											cachedVehicle.getRect(),
											vc.getRect());
										if (isSameVehicle) {
											break;
										}
									}
									// Goes 1, 2, 3, 4 over consecutive misses, so four frames are
									// filled; on the fifth non-front frame 4 > 3 clears the cache.
									missCount++;
									if (!isSameVehicle) {
										vehicles.add(0, cachedVehicle);
										nearestVehicle = cachedVehicle;
									} else { // 误识，清空缓存重新开始累计
										missCount = 0;
										cachedVehicle = null;
									}
								}
							} else { // 是前车
								// A real front vehicle resets the miss count, and the cache
								// receives it through clone.
								missCount = 0;
								if (cachedVehicle == null) {
									// Created once with the front flag and marked as cached; later
									// front frames reuse the same object.
									cachedVehicle = new Vehicle();
									cachedVehicle
										.setFront(nearestVehicle
											.isFront());
									cachedVehicle.setCache(true);
								}
								cachedVehicle.clone(nearestVehicle);
								nearestVehicle.setCache(false);
							}
						} else if (cachedVehicle != null
							&& missCount <= 3) {
							// The tracker returned nothing, so the cached vehicle fills the frame
							// while missCount is at most 3; a match here clears only the cache,
							// not the count.
							if (vehicles == null) {
								vehicles = new ArrayList<>();
							}
							for (Iterator<Vehicle> iterator = vehicles
								.iterator(); iterator.hasNext();) {
								Vehicle vc = iterator
									.next();
								isSameVehicle = overlapsSignificantly(
									cachedVehicle.getRect(),
									vc.getRect());
								if (isSameVehicle) {
									break;
								}
							}
							missCount++;
							if (!isSameVehicle) {
								vehicles.add(0, cachedVehicle);
								nearestVehicle = cachedVehicle;
							} else { // 误识，清空缓存
								cachedVehicle = null;
							}
						}

						// FVS前车起步启动检测
						if (AdasCore.getInstance().getSpeed() <= 1.0F
							&& !AdasCore.getInstance().isPaused()
							&& !fvsScheduled
							&& !fcwScheduled
							&& AdasCore.getInstance()
								.getAdasConfig().isFvsEnable()) {
							// Starts when own speed is at most 1, the core is not paused, FVS is
							// enabled and neither the FVS nor the FCW timer is running;
							// FvsCheckTask then runs at a fixed rate every 30 ms after a 5 s
							// delay.
							fvsScheduled = true;
							fvsTimer = new Timer();
							fvsTimer.scheduleAtFixedRate(
								new FvsCheckTask(VehicleTrackingThread.this), 5000L, 30L);
						}
						// FCW
						if (nearestVehicle != null
							&& nearestVehicle.isFront()
							&& (vehicles != null && vehicles.size() > 0)
						) { // 检测到车辆且是前车
							// 静止并且两车距离不超过8米时，3秒后启动定时检测
							if (AdasCore.getInstance().getSpeed() == 0
								&& nearestVehicle.getSpeed() == 0
								&& nearestVehicle.getDistance() <= 8.0F
								&& !AdasCore.getInstance().isPaused()
								&& !frontScheduled) {
								// Timer.schedule repeats every 30 ms with a fixed delay, unlike
								// the fixed-rate FVS timer.
								frontScheduled = true;
								frontTimer = new Timer();
								frontTimer.schedule(
									new FrontVehicleCheckTask(VehicleTrackingThread.this), 3000L, 30L);
							}
							if (nearestVehicle.available()
								&& !AdasCore.getInstance().isPaused()) {
								double tc1 = 0, tc2 = 0; // 前车碰撞时间(TTC)
								float finalSpeed = 0; // 速度补偿值
								if (nearestVehicle.getDistance() > 0
									&& AdasCore.getInstance().getSpeed()
										- nearestVehicle.getSpeed() > 0) { // 本车速度大于前车
									// Closing-speed check, run only when the gap is positive and
									// own speed is above the front vehicle's. tc1 = distance * 3.6
									// / closing speed, which is in seconds if distance is in
									// metres and speeds in km/h. The allowance finalSpeed =
									// closing / 100 is added to a 1.0 s threshold here and a 0.5 s
									// threshold in low sensitivity.
									if (AdasCore.getInstance()
										.getAdasConfig()
										.isHigtFcwSensitivity()) { // 高灵敏度
										finalSpeed = 0;
										finalSpeed = finalSpeed
											+ (AdasCore
												.getInstance().getSpeed() - nearestVehicle
												.getSpeed())
											/ 100;
										// Example: a 10 m gap at 60 vs 30 gives tc1 = 36 / 30 =
										// 1.2 and finalSpeed = 0.3. At high sensitivity 1.3 >=
										// 1.2, so it warns; at low sensitivity 0.8 < 1.2, so it
										// does not.
										tc1 = nearestVehicle
											.getDistance()
											* 3.6
											/ (AdasCore
												.getInstance().getSpeed() - nearestVehicle
												.getSpeed());
										if (finalSpeed + 1.0 >= tc1) { // 考虑速度补偿
											nearestVehicle
												.setWarnType(VehicleWarnType.RED);
											// The throttle accepts level 0 unless level 0 was the
											// level it accepted within the last 2 s.
											if (WarningThrottle
												.getInstance()
												.requestLevel(0)) {
												// The throttle slot is taken before these checks, so
												// a warning held back by them still blocks levels 1
												// and 2 for 2 s.
												if (AdasCore
													.getInstance()
													.getAdasConfig()
													.isFcwEnable()
													&& !AdasCore
														.getInstance()
														.isPaused()
													&& AdasCore
														.getInstance()
														.getSpeed() > AdasCore
														.getHighSpeedThreshold()) {
													AdasCore.getInstance()
														.getCallback()
														.onWarning(0);
												}
											}
										}
									} else { // 低灵敏度
										finalSpeed = 0;
										finalSpeed = finalSpeed
											+ (AdasCore
												.getInstance().getSpeed() - nearestVehicle
												.getSpeed())
											/ 100;
										tc1 = nearestVehicle
											.getDistance()
											* 3.6
											/ (AdasCore
												.getInstance().getSpeed() - nearestVehicle
												.getSpeed());
										if (finalSpeed + 0.5 >= tc1) { // 考虑速度补偿
											nearestVehicle
												.setWarnType(VehicleWarnType.RED);
											if (WarningThrottle
												.getInstance()
												.requestLevel(0)) {
												if (AdasCore
													.getInstance()
													.getAdasConfig()
													.isFcwEnable()
													&& !AdasCore
														.getInstance()
														.isPaused()
													&& AdasCore
														.getInstance()
														.getSpeed() > AdasCore
														.getHighSpeedThreshold()) {
													AdasCore.getInstance()
														.getCallback()
														.onWarning(0);
												}
											}
										}
									}
								}
								if (nearestVehicle.getDistance() != 0
									&& AdasCore.getInstance()
										.getSpeed() != 0) {// 前车碰撞时间 = 当前距离/当前本车速度
									// Example: 15 m at 60 gives tc2 = 54 / 60 = 0.9. With a zero
									// gap or zero own speed, setCollisionTime is not called.
									tc2 = nearestVehicle
										.getDistance()
										* 3.6f
										/ AdasCore
											.getInstance().getSpeed();
									nearestVehicle.setCollisionTime((float) tc2);
								}
								// 前车碰撞检测
								if (nearestVehicle.getWarnType() != VehicleWarnType.RED) // 红色不需要再检测
								{
									// Headway check, skipped once the closing check has set RED.
									// High sensitivity fires at 1.05 s or less, so the 0.9 s
									// example warns; low sensitivity fires at 0.65 s, so it does
									// not.
									if (AdasCore.getInstance()
										.getAdasConfig()
										.isHigtFcwSensitivity()) { // 高灵敏度
										if (nearestVehicle.getCollisionTime() - 1.0 <= 0.05) { // 前车碰撞时间<1.05
											nearestVehicle
												.setWarnType(VehicleWarnType.RED);
											// Set whether or not the throttle accepts and whether
											// or not FCW is enabled, so only one attempt is made
											// per approach.
											if (!collisionWarned) {
												if (WarningThrottle
													.getInstance()
													.requestLevel(1)) {
													if (AdasCore
														.getInstance()
														.getAdasConfig()
														.isFcwEnable()
														&& !AdasCore
															.getInstance()
															.isPaused()
														&& AdasCore
															.getInstance()
															.getSpeed() > AdasCore
															.getHighSpeedThreshold()) {
														AdasCore.getInstance()
															.getCallback()
															.onWarning(1);
													}
												}
												collisionWarned = true; // 警告过一次之后，碰撞时间恢复前不再警告
											}
										} else {
											// A collision time back above the threshold re-arms
											// the warning.
											collisionWarned = false;
										}
									} else { // 低灵敏度
										if (nearestVehicle.getCollisionTime() - 0.6 <= 0.05) { // 前车碰撞时间<0.65
											nearestVehicle
												.setWarnType(VehicleWarnType.RED);
											if (!collisionWarned) {
												if (WarningThrottle
													.getInstance()
													.requestLevel(1)) {
													if (AdasCore
														.getInstance()
														.getAdasConfig()
														.isFcwEnable()
														&& !AdasCore
															.getInstance()
															.isPaused()
														&& AdasCore
															.getInstance()
															.getSpeed() > AdasCore
															.getHighSpeedThreshold()) {
														AdasCore.getInstance()
															.getCallback()
															.onWarning(1);
													}
												}
												collisionWarned = true; // 警告过一次之后，碰撞时间恢复前不再警告
											}
										} else {
											collisionWarned = false;
										}
									}

								}
							}
						} else {
							// A frame with no front vehicle also re-arms it.
							collisionWarned = false;
						}
						// 拦截器处理
						if (interceptor != null && vehicles != null
							&& vehicles.size() > 0) {
							// The return value is ignored; with the manager's
							// VehicleResultInterceptor, this reports the list as result 0.
							interceptor
								.intercept(vehicles);
						}
					}
					// Runs even when the frame was skipped because of speed, which keeps the loop
					// paced.
					waitForNext(frame != null);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	void setInterceptor(ResultInterceptor interceptor) {
		this.interceptor = interceptor;
	}

	void setFps(float fps) {
		rateLimiter.setFps(fps);
	}

	public void resumeThread() {
		paused = false;
		// Clearing first leaves exactly one token and keeps add from throwing on the full queue.
		requestQueue.clear();
		requestQueue.add(DetectorThread.NEXT);
	}

	/**
	 * 判定车辆是否同一辆车
	 */
	private boolean overlapsSignificantly(int[] backCar,
		int[] nv) {
		boolean isSameCar = false;
		// Boxes are [x, y, width, height]; any width or height that is not positive means the
		// boxes are not the same car.
		if (backCar[2] > 0 && backCar[3] > 0 && nv[2] > 0 && nv[3] > 0) {
			int x0 = Math.min(backCar[0], nv[0]);
			int x1 = Math.max(backCar[0] + backCar[2], nv[0]
				+ nv[2]);
			// Overlap length is the sum of the widths minus the span of both boxes. For example,
			// [0,0,100,100] and [20,10,50,50] overlap 50x50 = 2500, which equals the smaller area,
			// so the rate is 1.0.
			int width = backCar[2] + nv[2] - (x1 - x0);
			int y0 = Math.min(backCar[1], nv[1]);
			int y1 = Math.max(backCar[1] + backCar[3], nv[1]
				+ nv[3]);
			int height = backCar[3] + nv[3] - (y1 - y0);
			if (width > 0 && height > 0) {
				int area = width * height;
				float rate = area
					/ (float) Math.min(backCar[2] * backCar[3], nv[2]
						* nv[3]); // 以较小的面积为基准
				// Needs more than 60% of the smaller box; [0,0,100,100] against [50,0,100,100]
				// gives 5000 / 10000 = 0.5, so they are not the same car.
				if (rate > 0.6) {
					isSameCar = true;
				}
			}
		}
		return isSameCar;
	}

	public boolean isPause() {
		return paused;
	}

	public synchronized void pauseThread() {
		paused = true;
		// Drops any pending token, so run blocks at take after its current pass until resumeThread
		// is called.
		requestQueue.clear();
	}

	private void waitForNext(boolean found) {
		long waitMillis;
		if (!found) { // 未取到帧时缩短等待
			// 125 / 5 = 25 ms at 8 fps.
			waitMillis = rateLimiter.getIntervalMillis() / 5;
		} else {
			long delta = System.currentTimeMillis()
				- startTimes.get();
			// For example, a 125 ms interval with 40 ms of work sleeps 85 ms.
			waitMillis = Math.max(0, rateLimiter.getIntervalMillis() - delta);
		}
		sleepAndResume(waitMillis);
	}

	private void sleepAndResume(long millis) {
		try {
			if (millis > 0) {
				sleep(millis);
			}
			// under the lock pauseThread takes, so a pause cannot fall between check and resume
			synchronized (this) {
				if (!paused) {
					resumeThread();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
