/*
 * Vehicle detection worker that runs the native detector on VEHICLE_D frames at 1 fps. It only
 * runs when speed is at or below the low-speed threshold or above the high-speed threshold, and it
 * logs the integer array the engine returns. Through the base loop, its interceptor, if set,
 * receives that array.
 */
package com.ellaza.hamster.core;

import com.ellaza.hamster.jni.NativeDecoder;
import com.ellaza.hamster.jni.NativeDetector;
import com.ellaza.hamster.log.Log;

import java.util.Arrays;

class VehicleDetectorThread extends DetectorThread {
	
	private ResultInterceptor interceptor;

	VehicleDetectorThread(NativeDetector engine, FrameBuffer frameBuffer,
		IAdasCallBack callback) {
		super(engine, frameBuffer, callback);
		// 12 / 12 = 1 fps, which is a 1000 ms interval.
		setFps(DetectorThread.DETECT_FPS / 12);
	}
	
	void setInterceptor(ResultInterceptor interceptor) {
		this.interceptor = interceptor;
	}
	
	@Override
	DetectorType getType() {
		return DetectorType.VEHICLE_D;
	}

	@Override
	String getTag() {
		return "vehicle_Detecter";
	}

	@Override
	ResultInterceptor getInterceptor() {
		return interceptor;
	}

	int[] detectVehicles(byte[] frameData, NativeDecoder engine) {
		int[] vehicles = null;
		// With no data, or with speed between the two thresholds, returns null without calling the
		// engine.
		if (frameData != null
			&& (AdasCore.getInstance().getSpeed() <= AdasCore
				.getLowSpeedThreshold() || AdasCore
				.getInstance().getSpeed() > AdasCore
				.getHighSpeedThreshold())) {
			vehicles = (int[]) engine.process(frameData);
			Log.d("HamsterVehicleDetecterAsyncTask "
				+ Arrays.toString(vehicles));
		}
		return vehicles;
	}

	@Override
	Object detect(byte[] frameData, NativeDecoder engine) {
		return detectVehicles(frameData, engine);
	}

}
