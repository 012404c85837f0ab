/*
 * Plays local recordings through the app's screens, steps to the next one, and deletes both until
 * the player closes. It then switches the device to playMode 1 and plays a card file, which is
 * first copied into the tmp folder. Each file's content is its own name, and each path is
 * registered with ShadowMediaPlayer with a duration, so the shadow player can prepare it and the
 * seek bar's maximum can be checked. The AppHost runs the app, and its await polls a condition
 * until it holds or the time runs out. surfaceReady must run for each new PlayingActivity before
 * that activity is expected to play.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ListView;

import app.dvr.ui.settings.ConfirmDialog;
import app.screen.FileUtils;
import dvr.core.device.RecordingDevice;

import com.zallalor.ardvr.R;
import com.zallalor.cardvr.ui.PlaybackActivity;
import com.zallalor.cardvr.ui.PlayingActivity;
import com.zallalor.dvr.service.ProxyService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 9: a local recording played from the playback list's local tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PlayingTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void playsNextAndDeletes() throws Exception {
		File tf = temp.newFolder("tf");
		// The card's only file, MOVI0003.mp4; its content is compared with the tmp copy at the
		// end.
		Files.write(new File(tf, "MOVI0003.mp4").toPath(), "MOVI0003.mp4".getBytes());
		RecordingDevice.setTfDir(tf);
		RecordingDevice.setKind(1);
		File local = FileUtils.getLocalDir();
		for (String name : new String[] {"MOVI0001.mp4", "MOVI0002.mp4"}) {
			File file = new File(local, name);
			// The content is the name itself; afterwards the local folder holds MOVI0001.mp4 and
			// MOVI0002.mp4.
			Files.write(file.toPath(), name.getBytes());
			// the platform's decoder knows the file: 60 s long
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		AppHost host = new AppHost().launch().settle(Duration.ofSeconds(5));
		PlaybackActivity playback = PlaybackTest.open(host);

		// the second local file, played with this app
		playback.localTab.performClick();
		// Index 1 of the local list, which the assertion below expects to be MOVI0002.mp4; the tap
		// opens a dialog listing apps to play it with.
		PlaybackTest.tap(playback, 1);
		ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.apk_list_view);
		// Runs pending main-looper work, so the dialog's list has its rows before getChildAt(0)
		// reads the first one.
		shadowOf(Looper.getMainLooper()).idle();
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		PlayingActivity playing = surfaceReady(host);
		assertTrue(host.await(() -> playing(playing, "MOVI0002.mp4"), Duration.ofSeconds(2)));
		// The 60000 ms from the media info gives a maximum of 60, so the bar counts seconds.
		assertEquals(60, playing.seekBar.getMax());
		AudioManager audio = (AudioManager) playing.getSystemService(Context.AUDIO_SERVICE);
		// Starting playback asked the AudioManager for audio focus.
		assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

		// With two files, next from MOVI0002.mp4 lands on MOVI0001.mp4.
		playing.findViewById(R.id.next_iv).performClick();
		assertTrue(host.await(() -> playing(playing, "MOVI0001.mp4"), Duration.ofSeconds(2)));

		// delete the current file: the other one plays; delete the last: the screen closes
		playing.findViewById(R.id.delete_iv).performClick();
		((ConfirmDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
		// Deleting MOVI0001.mp4 leaves one item, and playback moves on to MOVI0002.mp4.
		assertTrue(host.await(() -> playing.mediaItems.size() == 1 && playing(playing, "MOVI0002.mp4"), Duration.ofSeconds(3)));
		assertFalse(new File(local, "MOVI0001.mp4").exists());
		playing.findViewById(R.id.delete_iv).performClick();
		((ConfirmDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
		assertTrue(host.await(playing::isFinishing, Duration.ofSeconds(3)));
		assertEquals(0, local.list().length);

		// playMode 1: the card's file is downloaded to MyDvr/tmp and played from there (30 s long)
		File tmp = new File(FileUtils.getTmpDir(), "MOVI0003.mp4.tmp");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tmp.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(30000, 0));
		// The option reaches the settings asynchronously; waiting for playMode 1 keeps the tap
		// below from meeting the old mode.
		ProxyService.getDevice().setOption("playMode", 1);
		assertTrue(host.await(() -> ProxyService.getDevice().getSettings().playMode == 1, Duration.ofSeconds(2)));
		playback.unlockTab.performClick();
		PlaybackTest.tap(playback, 0);
		PlayingActivity streaming = surfaceReady(host);
		assertTrue(host.await(() -> playing(streaming, "MOVI0003.mp4"), Duration.ofSeconds(3)));
		// The tmp file holds the card file's bytes, so the player was given a downloaded copy.
		assertEquals("MOVI0003.mp4", new String(Files.readAllBytes(tmp.toPath())));
		assertEquals(30, streaming.seekBar.getMax());
	}

	/** The new PlayingActivity, with its surface created as Android would. */
	private static PlayingActivity surfaceReady(AppHost host) {
		// The PlayingActivity from the earlier part is finishing by now, so requiring !isFinishing
		// waits for the new one.
		assertTrue(host.await(() -> host.top.get() instanceof PlayingActivity && !host.top.get().isFinishing(),
				Duration.ofSeconds(2)));
		PlayingActivity playing = (PlayingActivity) host.top.get();
		SurfaceHolder holder = playing.surfaceView.getHolder();
		// Robolectric's fake holder creates no surface by itself; calling surfaceCreated on every
		// registered callback does what Android would do when the surface appears.
		for (SurfaceHolder.Callback callback : shadowOf(playing.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return playing;
	}

	/**
	 * True only when a player exists, is playing, and the title shows that file name.
	 */
	private static boolean playing(PlayingActivity playing, String name) {
		return playing.mediaPlayer != null && playing.mediaPlayer.isPlaying()
				&& name.equals(playing.titleView.getText().toString());
	}
}
