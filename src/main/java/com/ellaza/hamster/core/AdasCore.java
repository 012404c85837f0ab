/*
 * Runs the ADAS core as a single instance. init builds a lane and a vehicle detector thread that
 * both read one FrameBuffer; updateImage feeds that buffer and updateGpsInfo feeds the own speed.
 * Each thread's interceptor sees a result first: lane widths go back to the lane thread and
 * vehicle boxes go to VehicleTrackingManager. Nothing reaches the buffer or the tracker until
 * verify has returned true.
 */
package com.ellaza.hamster.core;

import android.content.Context;

import com.ellaza.hamster.bean.AdasConfig;
import com.ellaza.hamster.bean.GpsInfo;
import com.ellaza.hamster.bean.Lane;
import com.ellaza.hamster.jni.LaneDetecter;
import com.ellaza.hamster.jni.NativeAuth;
import com.ellaza.hamster.jni.VehicleDetecter;
import com.ellaza.hamster.log.Log;

/**
 * ADAS核心类, the entry the shell loads from the plugin by name. init creates and starts the
 * detector threads once; frames and GPS are taken only after the licence check has passed.
 */
public class AdasCore {

	private static final String VERSION = "1.0.0";

	/** km/h: lanes and collisions are watched above the high threshold, vehicles also at or below the low one */
	private static final float HIGH_SPEED_THRESHOLD = 30.0F;
	private static final float LOW_SPEED_THRESHOLD = 5.0F;

	/**
	 * Created with the class, so getInstance never returns null and all callers share one buffer
	 * and one pair of threads.
	 */
	private static final AdasCore INSTANCE = new AdasCore();

	private Context context;
	private IAdasCallBack callback;
	private AdasConfig adasConfig = new AdasConfig();
	private final FrameBuffer frameBuffer = new FrameBuffer();
	private LaneDetectorThread laneThread;
	private VehicleDetectorThread vehicleThread;
	private float speed; // km/h
	boolean verified;

	public static AdasCore getInstance() {
		return INSTANCE;
	}

	public void init(Context context, IAdasCallBack callback) {
		this.context = context;
		this.callback = callback;
		// The lock makes the null check and the start one step, so two racing init calls still
		// start only one pair of threads. A later init only replaces the context and callback
		// fields; the running threads were given the first call's callback.
		synchronized (this) {
			if (laneThread == null) {
				startThreads();
			}
		}
		callback.onInited();
	}

	private void startThreads() {
		laneThread = new LaneDetectorThread(new LaneDetecter(), frameBuffer, callback);
		laneThread.setInterceptor(new ResultInterceptor() {
			@Override
			public Object intercept(Object value) {
				// The near lane width: a standing car sees the same width frame after frame.
				Lane lane = (Lane) value;
				if (lane != null && lane.available()) {
					// The x gap between the first left and right lane points; for example, right
					// at 900 and left at 400 records 500.
					laneThread.recordWidth(lane.getRightPoints()[0].x - lane.getLeftPoints()[0].x);
				}
				return value;
			}
		});
		vehicleThread = new VehicleDetectorThread(new VehicleDetecter(), frameBuffer, callback);
		vehicleThread.setInterceptor(new ResultInterceptor() {
			@Override
			public Object intercept(Object value) {
				if (value != null) {
					// The detector's raw int array goes to the tracker unchanged; a null result
					// skips the update but is still passed on.
					VehicleTrackingManager.getInstance().update((int[]) value);
				}
				return value;
			}
		});
		laneThread.startThread();
		vehicleThread.startThread();
	}

	public void auth(String authCode) {
		callback.onAuthority(NativeAuth.auth(authCode));
	}

	public void verify(String deviceId, String secret) {
		verified = NativeAuth.verify(deviceId, secret);
		Log.d("verify " + verified);
		callback.onVerify(verified);
	}

	public AdasConfig getAdasConfig() {
		return adasConfig;
	}

	public void setAdasConfig(AdasConfig adasConfig) {
		if (adasConfig != null) {
			this.adasConfig = adasConfig;
		}
	}

	public void updateGpsInfo(GpsInfo gpsInfo) {
		if (verified && gpsInfo != null) {
			// Metres per second times 3.6 gives km/h; for example, 10 m/s becomes 36 km/h.
			speed = gpsInfo.getSpeed() * 3.6F;
			// Uses getSpeed rather than the field, so the tracker gets the test speed while test
			// mode is on.
			VehicleTrackingManager.getInstance().setSpeed(getSpeed());
		}
	}

	/**
	 * An I420 1280x720 frame.
	 */
	public void updateImage(byte[] imgBytes) {
		if (verified && imgBytes != null) {
			frameBuffer.publishFrame(imgBytes);
		}
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Paused while ADAS is switched off in the config.
	 */
	boolean isPaused() {
		return !adasConfig.isAdasEnable();
	}

	/**
	 * Own speed in km/h; test mode drives at its configured speed.
	 */
	float getSpeed() {
		return adasConfig.isTest() ? adasConfig.getIsTest() : speed;
	}

	static float getHighSpeedThreshold() {
		return HIGH_SPEED_THRESHOLD;
	}

	static float getLowSpeedThreshold() {
		return LOW_SPEED_THRESHOLD;
	}

	IAdasCallBack getCallback() {
		return callback;
	}

	Context getContext() {
		return context;
	}

	FrameBuffer getFrameBuffer() {
		return frameBuffer;
	}

	/**
	 * The calibrated vanishing point the tracker measures from.
	 */
	int[] getInitParam() {
		return new int[]{adasConfig.getX(), adasConfig.getY()};
	}
}
