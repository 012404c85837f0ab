/*
 * Launches the app on a card folder holding one video and one picture. It then drives the main
 * screen's record button, other apps' command broadcasts and the Format menu item, and checks each
 * effect both on the device status from ProxyService and on the files in the card folder. card
 * lists the folder sorted, status reads the status on each call, and image reads which drawable
 * resource the record icon came from. Waits go through AppHost.await so the device's asynchronous
 * work can land.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.dvr.ui.settings.ConfirmDialog;
import dvr.core.device.RecordingDevice;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.dvr.service.ProxyService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6: the main screen's controls and menu, and the command broadcasts of other apps, from the
 * started app with the dash-cam stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class MainControlsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File tf;

	/**
	 * Sorted, so comparisons don't depend on the order the file system lists in.
	 */
	private String[] card() {
		String[] names = tf.list();
		Arrays.sort(names);
		return names;
	}

	/**
	 * Read through ProxyService on every call, so a wait's condition sees the latest status.
	 */
	private static DvrStatus status() {
		return ProxyService.getInstance().getStatus();
	}

	private static int image(MainActivity main) {
		return shadowOf(main.recordIv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void controlsMenuAndBroadcastsReachTheDevice() throws Exception {
		tf = temp.newFolder("tf");
		// Both files are empty; their numbers 0001 and 0002 are where the device's numbering
		// carries on.
		assertTrue(new File(tf, "MOVI0001.mp4").createNewFile() && new File(tf, "IMG0002.jpg").createNewFile());
		RecordingDevice.setTfDir(tf);
		AppHost host = new AppHost().launch().settle(Duration.ofSeconds(5));
		MainActivity main = (MainActivity) host.top.get();

		// the preview tap shows the controls; record starts and stops the device, the icon follows
		main.findViewById(R.id.preview_layout).performClick();
		assertEquals(R.drawable.record_off, image(main));
		main.recordIv.performClick();
		assertTrue(host.await(() -> status().isRecording && image(main) == R.drawable.record_on, Duration.ofSeconds(3)));
		assertEquals(main.getString(R.string.start_record), ShadowToast.getTextOfLatestToast());
		// Numbers are shared by videos and pictures: after 0001 and 0002 the recording is
		// MOVI0003.mp4, START_RECORD's recording makes the fourth file, and the snapshot is
		// IMG0005.jpg.
		assertArrayEquals(new String[] {"IMG0002.jpg", "MOVI0001.mp4", "MOVI0003.mp4"}, card());
		host.settle(Duration.ofSeconds(1));
		main.recordIv.performClick();
		assertTrue(host.await(() -> !status().isRecording && image(main) == R.drawable.record_off, Duration.ofSeconds(3)));

		// other apps' broadcasts: unheard from an app without the control permission; from one with
		// it, START_RECORD records, SNAPSHOT takes a picture
		host.app.sendBroadcast(new Intent("com.zallalor.ardvr.action.START_RECORD"));
		// Sent before the permission is granted; after a full second the device is still not
		// recording.
		host.settle(Duration.ofSeconds(1));
		assertFalse(status().isRecording);
		shadowOf(host.app).grantPermissions("com.zallalor.ardvr.permission.CONTROL");
		host.app.sendBroadcast(new Intent("com.zallalor.ardvr.action.START_RECORD"));
		// Four files: the two made here, the first recording and the one START_RECORD began.
		assertTrue(host.await(() -> status().isRecording && card().length == 4, Duration.ofSeconds(3)));
		host.app.sendBroadcast(new Intent("com.zallalor.ardvr.action.SNAPSHOT"));
		assertTrue(host.await(() -> Arrays.asList(card()).contains("IMG0005.jpg"), Duration.ofSeconds(3)));

		// menu Format, confirmed: the card is emptied and the end is shown
		if (main.menuState == 0) { // the controls hid themselves meanwhile
			main.findViewById(R.id.preview_layout).performClick();
		}
		main.menuIv.performClick();
		// currentDialog is the dialog this item opened; the format runs only once its confirm
		// button is pressed.
		main.formatItem.performClick();
		((ConfirmDialog) main.currentDialog).confirmBtn.performClick();
		// The card is emptied and recording ends, though START_RECORD's recording was still
		// running.
		assertTrue(host.await(() -> card().length == 0 && !status().isRecording, Duration.ofSeconds(3)));
		assertTrue(host.await(() -> main.getString(R.string.formatting_tf_card_complete)
				.equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(3)));

		// without a card the status light says so and record does nothing
		RecordingDevice.setTfInserted(false);
		// The record button is disabled once the device reports no card.
		assertTrue(host.await(() -> !status().isTfExist && !main.recordIv.isEnabled(), Duration.ofSeconds(3)));
		assertEquals(R.drawable.status_tf_gone, shadowOf(main.statusLightIv.getBackground()).getCreatedFromResId());
		// The count is taken before the click; an unchanged count after 2 s shows the disabled
		// button gave no message either.
		int toasts = ShadowToast.shownToastCount();
		main.recordIv.performClick();
		host.settle(Duration.ofSeconds(2));
		assertFalse(status().isRecording);
		assertEquals(0, card().length);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}
}
