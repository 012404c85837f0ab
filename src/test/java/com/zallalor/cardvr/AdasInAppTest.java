/*
 * One Robolectric test runs the whole app through AppHost, with a recording device showing a
 * synthetic road. It first runs with the licence refused. It then sets the core's private verified
 * flag by reflection and tells the service's callback that the check passed. After that it drives
 * the overlay's surface by hand, moves the road so the car drifts, and runs a calibration from the
 * settings menu, checking the stored values.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.View;

import app.dvr.adas.AdasState;
import app.dvr.ui.settings.DvrSettingsDialog;
import dvr.core.device.RecordingDevice;
import dvrkit.core.app.util.SettingsStore;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.MainService;
import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.cardvr.ui.view.DrawRectangle;
import com.zallalor.dvr.service.ProxyService;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * ADAS in the running app: the licence refuses, so no frame goes to the engine; behind the check
 * the device's frames and the location reach the engine, whose results reach the overlay and
 * whose warnings play their sounds; the overlay's guide is calibrated from the ADAS settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AdasInAppTest {
	private static final int W = 1280, H = 720;

	@Test
	public void refusedThenFramesWarningsAndCalibration() throws Exception {
		RecordingDevice.setTfDir(Files.createTempDirectory("tf").toFile());
		RecordingDevice.setPicture(road(340, 940));
		AppHost host = new AppHost().launch();
		// The state is read as a static on ProxyService; the refusal has up to 20 s to arrive.
		assertTrue(host.await(() -> ProxyService.adasState == AdasState.REFUSED, Duration.ofSeconds(20)));
		MainActivity main = (MainActivity) host.top.get();
		assertFalse(MainService.adasVerified);
		assertEquals(0, MainService.frameCount);
		assertNull(main.drawRectangle);
		adjust(main);
		// With ADAS not verified, choosing calibration shows this toast.
		assertEquals(main.getString(R.string.adas_is_not_opened), ShadowToast.getTextOfLatestToast());

		// behind the check: what a granted licence gives
		java.lang.reflect.Field verified = com.ellaza.hamster.core.AdasCore.class.getDeclaredField("verified");
		verified.setAccessible(true);
		verified.setBoolean(com.ellaza.hamster.core.AdasCore.getInstance(), true);
		MainService service = (MainService) host.services.get(MainService.class).get();
		service.adasCallback.onVerify(true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// 80 km/h expressed in metres per second, about 22.2.
		location.setSpeed(80 / 3.6F);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		assertTrue(host.await(() -> main.drawRectangle != null, Duration.ofSeconds(5)));
		DrawRectangle overlay = main.drawRectangle;
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(overlay.surfaceView).getFakeSurfaceHolder();
		// Robolectric creates no real surface, so the test calls each surfaceCreated itself and
		// then reports a 1024×576 size.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.TRANSPARENT, 1024, 576);
		assertTrue(host.await(() -> overlay.lane != null && overlay.lane.available(), Duration.ofSeconds(20)));
		assertTrue(MainService.frameCount > 0);

		// drifting over the left line at speed: the lane warning sounds
		RecordingDevice.setPicture(road(560, 1160));
		// Waits until the service's SoundPool exists and has played the lane warning sound.
		assertTrue(host.await(() -> service.soundPool != null && shadowOf(service.soundPool).wasResourcePlayed(R.raw.warning_lane),
				Duration.ofSeconds(20)));

		// calibration from the ADAS settings: the guide moved (Robolectric gives the overlay no
		// canvas to draw the drag strips on, so the test puts it where a drag would), then OK
		adjust(main);
		assertTrue(overlay.touchEnabled);
		assertEquals(View.VISIBLE, overlay.okButton.getVisibility());
		// The stored values are the guide scaled from the 1024×576 overlay to the 1280×720 frame:
		// 560 × 1280 / 1024 = 700 and 300 × 720 / 576 = 375.
		DrawRectangle.guideX = 560;
		DrawRectangle.guideY = 300;
		overlay.okButton.performClick();
		assertFalse(overlay.touchEnabled);
		assertEquals(View.GONE, overlay.cancelButton.getVisibility());
		assertEquals(700, SettingsStore.getInt(main, "adasX", 0));
		assertEquals(375, SettingsStore.getInt(main, "adasY", 0));
		// The X also reaches the shell's config, so the engine gets the new calibration.
		assertEquals(700, com.ellaza.hamster.AdasCore.getInstance().getAdasConfig().getX());
	}

	/** The ADAS settings' calibration, reached through the menu. */
	private static void adjust(MainActivity main) {
		// The clicks run in order, each reaching the view the next one needs, and end in the
		// settings dialog, whose ADAS page holds the adjust entry.
		for (int id : new int[]{R.id.preview_layout, R.id.menu_iv, R.id.settings_view}) {
			main.findViewById(id).performClick();
		}
		((DvrSettingsDialog) main.currentDialog).adasView.findViewById(R.id.settings_adas_adjust_layout).performClick();
	}

	/** A grey I420 road with bright lines at the given x near the bottom, meeting towards the horizon. */
	private static byte[] road(int leftX, int rightX) {
		byte[] data = new byte[W * H * 3 / 2];
		Arrays.fill(data, (byte) 100);
		for (int y = 320; y < H; y++) {
			for (int nearX : new int[]{leftX, rightX}) {
				// The same perspective as in AdasCoreTest's frame: x equals nearX at row 680 and
				// moves toward 640 nearer the horizon. Each line is 13 pixels wide.
				int x = 640 + (nearX - 640) * (y - 300) / 380;
				for (int dx = -6; dx <= 6; dx++) {
					if (x + dx >= 0 && x + dx < W) {
						data[y * W + x + dx] = (byte) 255;
					}
				}
			}
		}
		return data;
	}
}
