/*
 * Each test starts from setUp, which gives the recording device a fresh temporary card folder with
 * the card in and recording on, then launches and settles the app for 5 s. The test then changes
 * the device's card and attachment and waits through AppHost.await for the main screen's status
 * light to follow. statusLight reads which drawable resource the light was built from, so light
 * states compare as resource ids.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import app.screen.FileUtils;
import dvr.core.device.RecordingDevice;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app started from its launcher with the dash-cam stand-in recording. App-level tests hold
 * one start each: surefire gives each test class a fresh JVM, as Android gives the app a fresh
 * process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AppStartTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		RecordingDevice.setTfDir(temp.newFolder("tf"));
		RecordingDevice.setTfInserted(true);
		RecordingDevice.setAutoRecord(true);
		host = new AppHost().launch().settle(Duration.ofSeconds(5));
	}

	/**
	 * Casts the activity in front to MainActivity, so it fails whenever another screen is in
	 * front.
	 */
	private int statusLight() {
		return shadowOf(((MainActivity) host.top.get()).statusLightIv.getBackground()).getCreatedFromResId();
	}

	@Test
	public void startsShowsStatusAndReportsCrashes() throws Exception {
		MainActivity main = (MainActivity) host.top.get();
		assertTrue(main.started);
		assertSame(main.rootLayout, main.previewView.getParent());
		assertEquals(R.drawable.light, statusLight());

		// the card pulled, then the device gone and back
		RecordingDevice.setTfInserted(false);
		// Each wait is bounded, 3 s for the card and 10 s for detach and reattach; await returns
		// false when time runs out, which fails the assertTrue.
		assertTrue(host.await(() -> statusLight() == R.drawable.status_tf_gone, Duration.ofSeconds(3)));
		RecordingDevice.setAttached(false);
		assertTrue(host.await(() -> statusLight() == R.drawable.status_disconnect, Duration.ofSeconds(10)));
		RecordingDevice.setTfInserted(true);
		// Card and attachment are both restored before the wait for the normal light.
		RecordingDevice.setAttached(true);
		assertTrue(host.await(() -> statusLight() == R.drawable.light, Duration.ofSeconds(10)));
		assertNotNull(main.previewView);

		// a permission asked for at a connection and denied is not asked for again at once
		shadowOf(host.app).denyPermissions(MainActivity.REQUIRED_PERMISSIONS[0]);
		// Only the first required permission has been withdrawn, so that is what checkPermissions
		// has to ask for.
		main.checkPermissions();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// Answers the request as denied; an unchanged last request afterwards shows nothing new
		// was asked in reply.
		main.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertSame(asked, shadowOf(main).getLastRequestedPermission());

		// an uncaught exception writes its report; the next start collects it
		MainApplication app = (MainApplication) host.app;
		// The handler the app installed is called directly, without any thread actually dying.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("crash for the report"));
		File[] reports = FileUtils.getCrashDir().listFiles((dir, name) -> name.endsWith(".txt"));
		// Exactly one .txt report is in the crash folder, and it holds the exception's message.
		assertEquals(1, reports.length);
		assertTrue(new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8)
				.contains("crash for the report"));
		// The default false makes this pass only when the flag was stored as true.
		assertTrue(app.getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getBoolean("is_crash_collect", false));
		// Called directly, with no second launch; crash.json in the crash folder must then mention
		// the report's file name.
		app.rotateCrashLogs();
		assertTrue(new String(Files.readAllBytes(new File(FileUtils.getCrashDir(), "crash.json").toPath()),
				StandardCharsets.UTF_8).contains(reports[0].getName()));
	}
}
