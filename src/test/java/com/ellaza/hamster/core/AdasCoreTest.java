/*
 * Robolectric tests of the ADAS core through its shell. setUp starts an empty local OTA server,
 * inits the shell, waits for "inited" and gives the shell a default AdasConfig. Tests then feed
 * synthetic I420 frames and a GPS speed every 50 ms through drive, and look for Lane results and
 * "warning n" strings in events. The licence flag verified is set directly on the core singleton,
 * which shares this package. Config changes made on the object from getAdasConfig take effect
 * without another setAdasConfig call.
 */
package com.ellaza.hamster.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellaza.hamster.bean.AdasConfig;
import com.ellaza.hamster.bean.GpsInfo;
import com.ellaza.hamster.bean.Lane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import otaserver.OtaServer;

/**
 * The ADAS engine as MainService drives it: the shell loads the core from the plugin asset, then
 * frames and GPS go in and results and warnings come back.
 */
@RunWith(RobolectricTestRunner.class)
public class AdasCoreTest {

	private static final int W = 1280, H = 720;

	private final List<Object> events = new CopyOnWriteArrayList<Object>();
	/**
	 * The shell is com.ellaza.hamster.AdasCore; the AdasCore of this package is the core that the
	 * shell loads.
	 */
	private final com.ellaza.hamster.AdasCore shell = com.ellaza.hamster.AdasCore.getInstance();

	private final IAdasCallBack callback = new IAdasCallBack() {
		public void onInited() {
			events.add("inited");
		}

		public void onVerify(boolean result) {
			events.add("verify " + result);
		}

		public void onWarning(int warning) {
			events.add("warning " + warning);
		}

		// Results with a null object are dropped, so only real results count in events.
		public void onResult(int purpose, Object obj) {
			if (obj != null) {
				events.add(obj);
			}
		}

		public void onAuthority(String message) {
		}
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private OtaServer ota;

	@Before
	public void setUp() throws Exception {
		// init queries the OTA server for a newer plugin: the local one, with no patches
		ota = new OtaServer(tmp.newFolder());
		ota.start();
		System.setProperty("sdkota.ota.url", ota.getUrl() + OtaServer.QUERY_PATH);
		shell.init(RuntimeEnvironment.getApplication(), callback);
		// Up to 500 rounds of 20 ms, about 10 s, running the main looper each round so the init
		// callback can be delivered.
		for (int i = 0; i < 500 && !events.contains("inited"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("core loaded from adas.zip and inited", events.contains("inited"));
		shell.setAdasConfig(new AdasConfig());
	}

	@After
	public void tearDown() {
		ota.stop();
		System.clearProperty("sdkota.ota.url");
	}

	@Test
	public void licenceRefusesAndNoFrameGivesNoResult() throws Exception {
		shell.verify("YOUR_ADAS_APP_ID", "YOUR_ADAS_LICENSE_KEY");
		shell.verify("any-device", "any-secret");
		assertTrue(events.contains("verify false"));
		assertFalse(events.contains("verify true"));
		// refused: frames are not taken
		drive(80, frame(340, 940, 0), 800);
		assertFalse(hasLane(true));

		AdasCore.getInstance().verified = true; // what a granted licence would set
		// A null frame after the grant adds no result, so the count stays at the init event plus
		// the two verify answers.
		shell.updateImage(null);
		Thread.sleep(800);
		assertTrue(events.toString(), events.size() == 1 + 2);
	}

	@Test
	public void lanesAndDepartureWarning() throws Exception {
		AdasCore.getInstance().verified = true; // what a granted licence would set
		drive(80, frame(340, 940, 0), 600);
		assertTrue("two lines give an available lane", hasLane(true));
		assertFalse(events.contains("warning 2"));

		// drifting over the left line below ldwMinVelocity (60), then with LDW off: no warning
		drive(40, frame(560, 1160, 0), 2500);
		AdasConfig config = shell.getAdasConfig();
		config.setLdwEnable(1);
		shell.setAdasConfig(config);
		// The identity check shows that the core keeps this very object, which is why the later
		// setLdwEnable(0) works without another setAdasConfig call.
		assertTrue(AdasCore.getInstance().getAdasConfig() == config);
		drive(80, frame(560, 1160, 0), 2500);
		assertFalse(events.contains("warning 2"));

		// 1 turned lane departure warnings off above, so 0 turns them back on. driveUntil then
		// drifts at 80 km/h for up to four cycles of 2.5 s.
		config.setLdwEnable(0);
		assertTrue(driveUntil(80, "warning 2", 0));
	}

	@Test
	public void forwardCollisionWarning() throws Exception {
		AdasCore.getInstance().verified = true; // what a granted licence would set
		AdasConfig config = shell.getAdasConfig();
		config.setFcwEnable(1);
		// h runs 60, 68 … 300: 31 frames of 100 ms each, with the box growing as if the car ahead
		// drew closer.
		for (int h = 60; h <= 300; h += 8) {
			drive(60, frame(0, 0, h), 100);
		}
		assertTrue("the box is tracked", events.toString().contains("Vehicle"));
		assertFalse(events.contains("warning 0") || events.contains("warning 1"));

		config.setFcwEnable(0);
		// Either forward warning, 0 or 1, passes, because the box cycles stop on either one.
		assertTrue(driveUntil(60, "warning 0", 1) || events.contains("warning 1"));
	}

	@Test
	public void standingWarnings() throws Exception {
		AdasCore.getInstance().verified = true; // what a granted licence would set
		AdasConfig config = shell.getAdasConfig();
		// standing 6 m behind a standing car: the gap shrinks by 1 m (warning 4), then it pulls away (warning 3)
		standBehind();
		assertTrue(events.toString(), events.contains("warning 4") && events.contains("warning 3"));

		// the same with both checks off: neither warning
		config.setFvsEnable(1);
		config.setVbEnable(1);
		events.clear();
		standBehind();
		assertFalse(events.toString(), events.contains("warning 4") || events.contains("warning 3"));
	}

	/** 6 m past the 3 s of the roll check, 5 m past the 5 s of the start check, then 10 m. */
	private void standBehind() throws Exception {
		drive(0, frame(0, 0, 250), 4000);
		drive(0, frame(0, 0, 300), 2500);
		drive(0, frame(0, 0, 150), 800);
	}

	/** Runs growing-box cycles (box != 0) or drift frames until the event comes, at most 10 s. */
	private boolean driveUntil(int kmh, String event, int box) throws Exception {
		// At most four cycles: 10 s of drift frames, or about 12.4 s of box growth.
		for (int cycle = 0; cycle < 4 && !events.contains(event); cycle++) {
			if (box == 0) {
				drive(kmh, frame(560, 1160, 0), 2500);
			} else {
				for (int h = 60; h <= 300 && !events.contains(event) && !events.contains("warning 1"); h += 8) {
					drive(kmh, frame(0, 0, h), 100);
				}
			}
		}
		return events.contains(event);
	}

	private void drive(int kmh, byte[] frame, long millis) throws Exception {
		GpsInfo gps = new GpsInfo();
		gps.setSpeed(kmh / 3.6F);
		long end = System.currentTimeMillis() + millis;
		// The do-while sends at least one frame, even for a short millis; 600 ms gives about 12
		// frames.
		do {
			shell.updateGpsInfo(gps);
			shell.updateImage(frame);
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	private boolean hasLane(boolean available) {
		for (Object event : events) {
			if (event instanceof Lane && ((Lane) event).available() == available) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A grey I420 road; left and right bright lines given by their x at row 680 (0: none), meeting
	 * towards the horizon; a dark box of the given height in front (0: none).
	 */
	private static byte[] frame(int leftX, int rightX, int boxHeight) {
		// The I420 size is a full 1280×720 luma plane plus two quarter-size chroma planes,
		// 1,382,400 bytes. Every byte, chroma included, starts at 100.
		byte[] data = new byte[W * H * 3 / 2];
		java.util.Arrays.fill(data, (byte) 100);
		// A leftX of 0 skips both lines, whatever rightX is.
		for (int y = 320; y < H && leftX > 0; y++) {
			for (int nearX : new int[]{leftX, rightX}) {
				// At row 680, y − 300 is 380, so x equals nearX; nearer row 300, x moves toward
				// 640. For leftX 340 at y 320: 640 + (−300·20)/380 = 640 − 15 = 625, because
				// integer division truncates toward zero.
				int x = 640 + (nearX - 640) * (y - 300) / 380;
				for (int dx = -6; dx <= 6; dx++) {
					// Each line is 13 pixels wide; the bounds check keeps x values that fall
					// outside the row from being written.
					if (x + dx >= 0 && x + dx < W) {
						data[y * W + x + dx] = (byte) 255;
					}
				}
			}
		}
		// A box of height h is 1.2 h wide and centred at (640, 420). For example, h 300 gives a
		// 360×300 box over rows 270 to 569. Only luma is darkened.
		int boxWidth = boxHeight * 6 / 5;
		for (int y = 420 - boxHeight / 2; y < 420 + boxHeight / 2; y++) {
			for (int x = 640 - boxWidth / 2; x < 640 + boxWidth / 2; x++) {
				data[y * W + x] = 10;
			}
		}
		return data;
	}
}
