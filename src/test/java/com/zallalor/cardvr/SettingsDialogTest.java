/*
 * Opens the settings dialog on a two-camera device and checks each control's effect. It reads the
 * result back from the service's config and settings, from the ADAS engine's config, and from the
 * app's shared preferences. Changes sent to the device are awaited, since they come back
 * asynchronously. The ADAS toggle is asserted right after its click.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.SeekBar;

import app.dvr.ui.settings.DvrSettingsDialog;
import dvr.core.device.RecordingDevice;

import com.ellaza.hamster.AdasCore;
import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.MainActivity;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.dvr.service.ProxyService;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 7: the settings dialog, opened from the started app's menu, changes what its controls name
 * on the device (one whose ISP can be tuned) and in the ADAS engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SettingsDialogTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The settings as the proxy service holds them, fetched anew on each call so that awaits see
	 * updates.
	 */
	private static DvrSettings settings() {
		return ProxyService.getInstance().getSettings();
	}

	@Test
	public void dialogChangesDeviceAndAdas() throws Exception {
		RecordingDevice.setTfDir(temp.newFolder("tf"));
		RecordingDevice.setKind(1);
		RecordingDevice.setCameras(2);
		AppHost host = new AppHost().launch().settle(Duration.ofSeconds(5));
		MainActivity main = (MainActivity) host.top.get();
		// The menu is opened after a click on the preview, in the same order UpgradeTest's check
		// uses.
		main.findViewById(R.id.preview_layout).performClick();
		main.menuIv.performClick();
		main.settingsItem.performClick();
		DvrSettingsDialog dialog = (DvrSettingsDialog) main.currentDialog;
		assertTrue(dialog.isShowing());

		// DVR tab (a two-camera device): audio off, mirror on, a record time, an ISP bar and then its + step from the reported value
		assertTrue(ProxyService.getInstance().getConfig().isAudioEnable);
		dialog.findViewById(R.id.settings_dvr_audio_tb).performClick();
		assertTrue(host.await(() -> !ProxyService.getInstance().getConfig().isAudioEnable, Duration.ofSeconds(3)));
		dialog.findViewById(R.id.settings_dvr_mirror_tb).performClick();
		assertTrue(host.await(() -> ProxyService.getInstance().getConfig().isMirror, Duration.ofSeconds(3)));
		dialog.findViewById(R.id.time_2_min_rb).performClick();
		assertTrue(host.await(() -> settings().recordTime == 2, Duration.ofSeconds(3)));
		SeekBar bar = dialog.findViewById(R.id.isp_bright_bar);
		bar.setProgress(30);
		// setProgress alone ends no touch; calling onStopTrackingTouch is what makes the dialog
		// send the value.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// Progress p is sent as 108 + p: 30 gives 128 - 20 + 30 = 138, and the dialog's brightness
		// field matches it.
		assertTrue(host.await(() -> settings().bright == 128 - 20 + 30 && dialog.brightness == 138, Duration.ofSeconds(3)));
		host.settle(Duration.ofMillis(600));
		dialog.findViewById(R.id.isp_bright_add_iv).performClick();
		// The + step raises the value from 138 to 139 and moves the bar to 31, keeping the same
		// offset of 108.
		assertTrue(host.await(() -> settings().bright == 139 && bar.getProgress() == 31, Duration.ofSeconds(3)));

		// ADAS tab: LDW off reaches the engine's live config and the prefs
		dialog.adasTab.performClick();
		dialog.findViewById(R.id.settings_adas_report_ldw_tb).performClick();
		assertFalse(AdasCore.getInstance().getAdasConfig().isLdwEnable());
		// The read uses a default of 0, so getting 1 shows the key was written.
		assertEquals(1, main.getSharedPreferences("dvr_app_shared", Context.MODE_PRIVATE).getInt("ldwEnable", 0));

		// calibration while ADAS is not opened (the licence refuses) only says so
		dialog.findViewById(R.id.settings_adas_adjust_layout).performClick();
		// Calibration closes the dialog and only shows the toast.
		assertFalse(dialog.isShowing());
		assertEquals(main.getString(R.string.adas_is_not_opened), ShadowToast.getTextOfLatestToast());
	}
}
