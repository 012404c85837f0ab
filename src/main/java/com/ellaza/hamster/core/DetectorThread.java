/*
 * Runs a detection loop on its own thread at a capped frame rate. Each pass waits for a token on a
 * per-tag queue, takes the newest frame for its detector type from the shared FrameBuffer, and
 * runs the subclass's detect step and optional interceptor. It then sleeps out the rest of the
 * frame interval and puts the token back. The queues live in a static map keyed by getTag, so each
 * subclass needs its own tag, and resumeThread must queue a token before run can go on.
 */
package com.ellaza.hamster.core;

import com.ellaza.hamster.jni.NativeDecoder;
import com.ellaza.hamster.jni.NativeDetector;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

abstract class DetectorThread extends Thread {

	/**
	 * Base detection rate; at 12 fps the frame interval is 83 ms.
	 */
	public static final int DETECT_FPS = 12;

	private final ArrayBlockingQueue<Integer> frameQueue;

	public static final int NEXT = 1;
	private static final int QUEUE_CAPACITY = 2;

	private static final ConcurrentMap<String, ArrayBlockingQueue<Integer>> queues = new ConcurrentHashMap<>();

	private NativeDetector engine = null;

	private FrameBuffer frameBuffer;
	private FrameRateLimiter rateLimiter;
	private boolean paused;
	/**
	 * run sets this before waitForNext reads it, because FrameTimeLocal does not override
	 * initialValue.
	 */
	private ThreadLocal<Long> startTimes = new FrameTimeLocal(this);
	private IAdasCallBack callback;

	DetectorThread(NativeDetector engine, FrameBuffer frameBuffer,
		IAdasCallBack callback) {
		this.frameQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
		this.engine = engine;
		this.frameBuffer = frameBuffer;
		rateLimiter = new FrameRateLimiter(DETECT_FPS);
		this.callback = callback;
		queues.put(getTag(), frameQueue);
	}

	@Override
	public void run() {
		ArrayBlockingQueue<Integer> queue = queues.get(getTag());
		// An InterruptedException only prints its trace and the outer loop starts again, so an
		// interrupt does not end the thread.
		while (true) {
			try {
				while (true) {
					// Blocks until resumeThread or sleepAndResume queues the NEXT token.
					queue.take();
					startTimes.set(System.currentTimeMillis());
					// Returns null when this type has already taken the current frame; the shorter
					// wait below then polls again soon.
					Frame frame = frameBuffer.takeFrame(getType());
					Object result = null;
					if (frame != null) {
						result = detect(frame.getData(), engine);
						result = applyInterceptor(result);
					}
					waitForNext(frame != null);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	void setFps(float fps) {
		rateLimiter.setFps(fps);
	}

	void startThread() {
		resumeThread();
		new Thread(this).start();
	}

	abstract DetectorType getType();

	abstract Object detect(byte[] frameData, NativeDecoder engine);

	abstract String getTag();

	public void resumeThread() {
		paused = false;
		ArrayBlockingQueue<Integer> queue = queues.get(getTag());
		// Clearing first leaves exactly one pending token and keeps add from throwing
		// IllegalStateException on the full capacity-2 queue.
		queue.clear();
		queue.add(NEXT);
	}

	abstract ResultInterceptor getInterceptor();

	private void waitForNext(boolean found) {
		long waitMillis;
		if (!found) {
			// No new frame, so the loop polls at a fifth of the interval: 83 / 5 = 16 ms at 12
			// fps.
			waitMillis = rateLimiter.getIntervalMillis() / 5;
		} else {
			long delta = System.currentTimeMillis()
				- startTimes.get();
			// Subtracts the time spent on this frame. For example, an 83 ms interval with 30 ms of
			// work sleeps 53 ms; work that runs longer than the interval gives 0, so there is no
			// sleep.
			waitMillis = Math.max(0, rateLimiter.getIntervalMillis() - delta);
		}
		sleepAndResume(waitMillis);
	}

	private void sleepAndResume(long millis) {
		try {
			if (millis > 0) {
				sleep(millis);
			}
			// While paused no token is queued, so run blocks on take.
			if (!paused) {
				resumeThread();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private Object applyInterceptor(Object result) {
		Object finalResult;
		ResultInterceptor interceptor = getInterceptor();
		if (interceptor != null) {
			finalResult = interceptor.intercept(result);
		} else {
			finalResult = result;
		}
		return finalResult;
	}
}
