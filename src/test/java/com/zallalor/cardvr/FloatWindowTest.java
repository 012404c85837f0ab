/*
 * Launches the app, takes MainActivity and MainService from AppHost, and follows the float window
 * through its life. Window mode from the controls sends the task back, the test stops the screen,
 * and the service's FloatWindow appears in the window manager. Events built by touch and fingers
 * go straight to the window's onTouch to resize and drag it. The device's card and attachment
 * change its status content, and a broadcast made with the control permission removes it. Every
 * wait goes through host.await, so activities and services the app starts meanwhile are created.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.ImageView;

import dvr.core.device.RecordingDevice;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.MainService;
import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.cardvr.ui.view.FloatWindow;
import com.zallalor.dvr.service.ProxyService;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Issue 10: window mode on and the app in the background show the floating window over other
 * apps; it follows the device, snaps to an edge after a drag and goes with APP_REMOVE_WINDOW.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FloatWindowTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * A one-pointer event whose down time and event time are both the current uptime, with meta
	 * state 0.
	 */
	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** Two fingers on the window, the given distance apart. */
	private static MotionEvent fingers(float spread) {
		// Pointer ids 0 and 1 sit at x 20 and 20 + spread, both at y 20: a spread of 100 puts them
		// at 20 and 120.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 20 + i * spread;
			coords[i].y = 20;
		}
		long now = SystemClock.uptimeMillis();
		// An ACTION_MOVE with both pointers down; after the coordinates come meta state and
		// buttons 0, precision 1 on both axes, then device, edge flags, source and flags all 0.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void windowShowsStatusSnapsAndCloses() throws Exception {
		RecordingDevice.setTfDir(temp.newFolder("tf"));
		RecordingDevice.setTfInserted(true);
		RecordingDevice.setAutoRecord(true);
		AppHost host = new AppHost().launch().settle(Duration.ofSeconds(5));
		MainActivity main = (MainActivity) host.top.get();
		MainService service = (MainService) host.services.get(MainService.class).get();
		WindowManager wm = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);

		// Android hands the preview its surface; the device answers with its size
		TextureView preview = (TextureView) main.previewView;
		// The listener is called by hand with a 640 by 360 surface; a positive device width shows
		// the preview reached the device.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
		assertTrue(host.await(() -> ProxyService.getDevice().getWidth() > 0, Duration.ofSeconds(2)));

		// a tap on the preview shows the controls; window mode: the app moves its task back, Android stops its screen
		main.findViewById(R.id.preview_layout).performClick();
		main.windowIv.performClick();
		assertTrue(host.await(() -> shadowOf(main).isTaskMovedToBack(), Duration.ofSeconds(1)));
		// AppHost moves activities only for intents the app starts, so the test pauses and stops
		// the screen itself once the task went back.
		host.top.pause().stop();
		// A non-null tag marks the window as shown; it returns to null when the window is removed.
		assertTrue(host.await(() -> service.floatWindow != null && service.floatWindow.getTag() != null,
				Duration.ofSeconds(2)));
		FloatWindow window = service.floatWindow;
		assertEquals(R.id.window_preview, window.contentView.getId());
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(window));

		// two fingers: a spread makes the window on the screen larger at once, a pinch smaller
		host.settle(Duration.ofMillis(300));
		// The width is read after 300 ms of settling and is the baseline for both size checks.
		int width = window.getWidth();
		window.onTouch(window, touch(MotionEvent.ACTION_DOWN, 10, 10));
		// The fingers spread from 100 to 180 px, then close to 60 px, below the 100 px where the
		// gesture began, so the window must end narrower than the baseline.
		window.onTouch(window, fingers(100));
		window.onTouch(window, fingers(180));
		assertTrue(host.await(() -> window.getWidth() > width, Duration.ofMillis(300)));
		window.onTouch(window, fingers(60));
		assertTrue(host.await(() -> window.getWidth() < width, Duration.ofMillis(300)));
		// The UP ends the gesture, so the next touches start fresh.
		window.onTouch(window, touch(MotionEvent.ACTION_UP, 10, 10));

		// the camera unplugged shows the status window, whose fade doesn't carry onto the preview
		// that comes back with the camera
		RecordingDevice.setAttached(false);
		assertTrue(host.await(() -> window.contentView.getId() == R.id.window_status, Duration.ofSeconds(3)));
		RecordingDevice.setAttached(true);
		// Down and up at one spot form a tap on the status window while the camera is back.
		window.onTouch(window, touch(MotionEvent.ACTION_DOWN, 10, 10));
		window.onTouch(window, touch(MotionEvent.ACTION_UP, 10, 10));
		assertTrue(host.await(() -> window.contentView.getId() == R.id.window_preview, Duration.ofSeconds(5)));
		host.settle(Duration.ofSeconds(1));
		// Exactly 1 with no tolerance, read a full second after the preview returned.
		assertEquals(1f, window.contentView.getAlpha(), 0f);

		// the switch button shows the status window, its icon the device's recording
		window.contentView.findViewById(R.id.change_iv).performClick();
		assertTrue(host.await(() -> window.contentView.getId() == R.id.window_status, Duration.ofSeconds(2)));
		ImageView tag = window.contentView.findViewById(R.id.tag_iv);
		assertTrue(host.await(() -> shadowOf(tag.getDrawable()).getCreatedFromResId() == R.drawable.status_record_on,
				Duration.ofSeconds(3)));

		// a drag let go mid-screen ends at an edge
		window.onTouch(window, touch(MotionEvent.ACTION_DOWN, 10, 10));
		window.onTouch(window, touch(MotionEvent.ACTION_MOVE, 400, 300));
		// Checked while the finger is still down: the window moved by the finger's path, 400 - 10
		// = 390.
		assertEquals(390, window.layoutParams.x);
		window.onTouch(window, touch(MotionEvent.ACTION_UP, 400, 300));
		// The right edge keeps a 1 px gap, as the left does: a 1024 px display and a 200 px window
		// give 823.
		int right = wm.getDefaultDisplay().getWidth() - window.getMeasuredWidth() - 1;
		assertTrue(host.await(() -> window.layoutParams.x == 1 || window.layoutParams.x == right, Duration.ofSeconds(2)));

		// a tap on the status window brings the app back, and the window goes
		window.performClick();
		// The app comes back as a new MainActivity that AppHost built from the start intent, not
		// the old instance.
		assertTrue(host.await(() -> host.top.get() instanceof MainActivity && host.top.get() != main, Duration.ofSeconds(2)));
		assertTrue(host.await(() -> window.getTag() == null, Duration.ofSeconds(1)));
		assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(window));

		// home again: the status window is back
		host.top.pause().stop();
		// The returned screen was stopped by hand again, as on the first trip home.
		assertTrue(host.await(() -> window.getTag() != null && window.contentView.getId() == R.id.window_status,
				Duration.ofSeconds(2)));

		// the status follows the device: the TF card pulled, then the camera unplugged
		RecordingDevice.setTfInserted(false);
		// Looked up once; both waits below read this same ImageView.
		ImageView icon = window.contentView.findViewById(R.id.tag_iv);
		assertTrue(host.await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.status_tf_gone,
				Duration.ofSeconds(3)));
		RecordingDevice.setAttached(false);
		assertTrue(host.await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.status_disconnect,
				Duration.ofSeconds(3)));

		// another app (holding the control permission) closes the window: window mode is off
		shadowOf(host.app).grantPermissions("com.zallalor.ardvr.permission.CONTROL");
		// The broadcast comes from the app itself, so granting it the control permission is what
		// lets the receiver hear it.
		host.app.sendBroadcast(new Intent("com.zallalor.ardvr.action.APP_REMOVE_WINDOW"));
		assertTrue(host.await(() -> service.floatWindow == null, Duration.ofSeconds(1)));
		assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(window));
		// The default true makes this pass only when false was stored.
		assertFalse(host.app.getSharedPreferences("dvr_app_shared", 0).getBoolean("is_window", true));
		// Once removed, the window also drops its window manager reference.
		assertNull(window.windowManager);
	}
}
