/*
 * Binds DvrService through Robolectric and drives it with DvrClient, so every call crosses the
 * AIDL proxy to the service and to the recording device behind it. RecordingDevice's static card
 * folder and card-present flag are set before the service is created. Each test writes files
 * straight into that folder with put and reads them back with files. Events turns every callback
 * into an array of its name and values, all in one queue. await consumes events until the named
 * one matches, so a test must await events in the order they arrive, and any event skipped over is
 * gone.
 */
package com.zallalor.dvr.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.dvr.client.DvrClient;
import dvr.core.device.DvrCommand;
import dvr.core.device.RecordingDevice;

import com.zallalor.binddvr.IDvrService;
import com.zallalor.binddvr.IDvrServiceCallback;
import com.zallalor.binddvr.IShareYUVCallback;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * DvrService bound as Android binds it, driven through IDvrService.Stub.Proxy by DvrClient, with
 * the dash-cam stand-in behind it and its TF card in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrServiceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ServiceController<DvrService> controller;
	private DvrClient client;
	private final Events events = new Events();
	private File card;

	@Before
	public void setUp() throws Exception {
		card = temp.newFolder("tf");
		// Set before the service is created, so the device opens on this folder with a card
		// present.
		RecordingDevice.setTfDir(card);
		RecordingDevice.setTfInserted(true);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(IDvrService.class.getName()).setPackage(app.getPackageName());
		// Only created, not bound: the binder comes from onBind and is registered with the shadow
		// application below.
		controller = Robolectric.buildService(DvrService.class, intent).create();
		// Android's part: a bind with this intent reaches the service's binder
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DvrService.class), controller.get().onBind(intent));
		client = new DvrClient();
		// Both listeners feed the same queue, so status events and onReady are awaited together.
		client.listener = events;
		client.deviceListener = c -> events.add("onReady", c.sessionId);
		assertTrue(client.bind(app));
		// Runs the main looper so the connection completes and the client has its session when a
		// test starts, as opensTheDevice checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() throws Exception {
		controller.destroy();
		// the device's thread ends once it has closed
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof RecordingDevice.DeviceThread) {
				// Waits at most 2 s per thread; a thread still alive after that is left running.
				thread.join(2000);
			}
		}
	}

	@Test
	public void opensTheDeviceAndReportsItsState() throws Exception {
		assertNotEquals(0, client.sessionId);
		// Index 2 of onStatus is isTfExist and index 1 of onReady is the session id, in the order
		// Events and setUp add them.
		assertEquals(true, events.await("onStatus")[2]);
		assertEquals(client.sessionId, events.await("onReady")[1]);
		DvrStatus status = client.session.getStatus(client.sessionId);
		assertTrue(status.isSync && status.isTfExist && !status.isRecording);
		assertTrue(client.session.getConfig(client.sessionId).isSync);
		assertEquals(card.getPath(), client.getPath());
	}

	@Test
	public void recordsEachTimeIntoANewFile() throws Exception {
		client.startRecord();
		// e[1] is the on flag, which is 1 once recording has started; the onStatus after it has
		// isRecording true at index 1.
		events.await("onDvrRecording", e -> e[1].equals(1));
		events.await("onStatus", e -> e[1].equals(true));
		client.stopRecord();
		events.await("onDvrRecording", e -> e[1].equals(0));
		assertFalse(client.getStatus().isRecording);
		client.startRecord();
		events.await("onDvrRecording", e -> e[1].equals(1));
		// Each start opens a new file with the next number, so two starts leave MOVI0001.mp4 and
		// MOVI0002.mp4.
		assertArrayEquals(new String[]{"MOVI0001.mp4", "MOVI0002.mp4"}, files());
		assertTrue(new File(card, "MOVI0002.mp4").length() > 0);
	}

	@Test
	public void syncedTimeAndGpsGoIntoTheRecording() throws Exception {
		client.syncTime(2030, 5, 6, 7, 8, 9);
		client.syncGps(116.4, 39.9, 50f);
		client.startRecord();
		events.await("onDvrRecording", e -> e[1].equals(1));
		String line = read(new File(card, "MOVI0001.mp4"));
		// Seconds are not compared; the first two GPS values are expected with six decimals and
		// the third with one.
		assertTrue(line, line.startsWith("2030-05-06 07:08:") && line.contains("116.400000 39.900000 50.0"));
	}

	@Test
	public void withoutACardNothingRecords() throws Exception {
		RecordingDevice.setTfInserted(false);
		// Waits until a status reports no card, so the start below meets the removed card.
		events.await("onStatus", e -> e[2].equals(false));
		client.startRecord();
		// A start without a card reports recording as off.
		events.await("onDvrRecording", e -> e[1].equals(0));
		assertFalse(client.session.isRecording(client.sessionId));
		assertEquals(0, files().length);
	}

	@Test
	public void listsAndLocks() throws Exception {
		put("MOVI0001.mp4", 64);
		put("MOVI0002.mp4", 64);
		put("IMG0003.jpg", 10);
		client.loadPlayback(0);
		List<MediaItem> items = events.awaitList();
		// Three items for the three files, with MOVI0001.mp4 at index 1.
		assertEquals(3, items.size());
		assertTrue(items.get(0).isLocked());
		MediaItem video = items.get(1);
		assertEquals("MOVI0001.mp4", video.name);
		assertFalse(video.isLock);

		client.lock(video);
		// The lock is acknowledged by an onCmdAny that carries LOCK's command code.
		assertEquals(DvrCommand.LOCK.cmd, events.await("onCmdAny")[1]);
		client.loadPlayback(0);
		items = events.awaitList();
		// Locking renames the file from MOVI to LOCK and keeps its number.
		assertEquals("LOCK0001.mp4", items.get(1).name);
		assertTrue(items.get(1).isLock);
		assertArrayEquals(new String[]{"IMG0003.jpg", "LOCK0001.mp4", "MOVI0002.mp4"}, files());
	}

	@Test
	public void deletesAndSaysSoForAFileNotThere() throws Exception {
		put("MOVI0001.mp4", 64);
		MediaItem item = new MediaItem();
		item.name = "MOVI0001.mp4";
		client.delete(item);
		assertEquals(DvrCommand.DELETE.cmd, events.await("onCmdAny")[1]);
		assertEquals(0, files().length);
		// A second delete of the same name finds no file and reports it through onBroken with that
		// name.
		client.delete(item);
		assertEquals("MOVI0001.mp4", events.await("onBroken")[1]);
	}

	@Test
	public void downloadsACopy() throws Exception {
		byte[] content = put("MOVI0001.mp4", 100_000);
		File local = new File(temp.getRoot(), "local/MOVI0001.mp4");
		MediaItem item = new MediaItem();
		item.name = "MOVI0001.mp4";
		client.download(item, local.getPath());
		// Waits for the progress event whose size has reached 100000, then checks that its total
		// is also 100000.
		assertEquals(100_000, events.await("onDownloadFileProgress", e -> e[1].equals(100_000))[2]);
		assertEquals(local.getPath(), events.await("onDownloadFileCompletion")[1]);
		assertArrayEquals(content, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void playsAFileToItsEnd() throws Exception {
		put("MOVI0001.mp4", 64);
		MediaItem item = new MediaItem();
		item.name = "MOVI0001.mp4";
		client.play(item);
		events.await("onPlaybackStarted");
		// the device's clock is the host's: a second passes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Object[] playing = events.await("onPlaybackPlaying");
		// Position 1 of a total of 1: the file plays for one second.
		assertEquals(Arrays.asList(1, 1), Arrays.asList(playing[1], playing[2]));
		events.await("onPlaybackStopped");
	}

	@Test
	public void formatEmptiesTheCard() throws Exception {
		put("MOVI0001.mp4", 64);
		put("LOCK0002.mp4", 64);
		client.formatTf();
		events.await("onFormatTFCompletion");
		// Both the plain and the locked recording are removed.
		assertEquals(0, files().length);
	}

	@Test
	public void sharesFramesOfTheTestPattern() throws Exception {
		BlockingQueue<ParcelFileDescriptor> opened = new LinkedBlockingQueue<>();
		BlockingQueue<Integer> updated = new LinkedBlockingQueue<>();
		client.shareYuvCallback = new IShareYUVCallback.Stub() {
			@Override
			public void onShareYUVOpened(ParcelFileDescriptor pfd, int format, int stride,
					int width, int height, int fps) {
				opened.add(pfd);
			}

			@Override
			public void onShareYUVUpdated() {
				updated.add(1);
			}

			@Override
			public void onShareYUVClosed() {
			}
		};
		client.startShareYuv(320, 180);
		// Waits up to 5 s for the shared descriptor, and then for a first update, before reading.
		ParcelFileDescriptor pfd = opened.poll(5, TimeUnit.SECONDS);
		assertNotNull(pfd);
		assertNotNull(updated.poll(5, TimeUnit.SECONDS));
		// A 320x180 frame in YUV 4:2:0 takes 320*180*3/2 = 86400 bytes: 57600 bytes of luma, then
		// the chroma.
		byte[] frame = new byte[320 * 180 * 3 / 2];
		try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
			assertEquals(frame.length, in.read(frame));
		}
		// white bar at the left, black at the right, neutral colour
		assertEquals(235, frame[0] & 0xff);
		// Index 180*320-1 = 57599 is the last luma byte, the bottom-right pixel; the array's last
		// byte is chroma.
		assertEquals(16, frame[180 * 320 - 1] & 0xff);
		assertEquals(128, frame[frame.length - 1] & 0xff);
	}

	@Test
	public void namedCommandsGoThroughExecute() throws Exception {
		Bundle value = new Bundle();
		value.putBoolean("value", true);
		// The result bundle holds the answer under the command's own name.
		assertTrue(client.execute("set_sync_gps_by_proxy", value).getBoolean("set_sync_gps_by_proxy"));
		assertTrue(client.execute("get_sync_gps_by_proxy", null).getBoolean("get_sync_gps_by_proxy"));
		// An unknown command gives null rather than a bundle.
		assertNull(client.execute("no_such_command", null));
	}

	@Test
	public void aDeviceIdOfNoDeviceGetsNothing() throws Exception {
		// A session id taken from a string's hash, which the test expects to name no session:
		// registerCallback then gives 0, getStatus gives null and attachSurface gives false.
		int unknown = "no such device".hashCode();
		assertEquals(0, client.session.registerCallback(unknown, new DvrClient().callback));
		assertNull(client.session.getStatus(unknown));
		assertFalse(client.session.attachSurface(unknown, 0, null));
	}

	//region helpers
	private String[] files() {
		String[] names = card.list();
		// Sorted because File.list promises no order, so the arrays compare by name.
		Arrays.sort(names);
		return names;
	}

	private byte[] put(String name, int size) throws IOException {
		byte[] content = new byte[size];
		// Every byte is the name's first character, for example 64 bytes of 'M' for MOVI0001.mp4.
		Arrays.fill(content, (byte) name.charAt(0));
		Files.write(new File(card, name).toPath(), content);
		return content;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The device's events as the client hands them on, each a name and its values.
	 */
	static class Events extends IDvrServiceCallback.Default {
		/**
		 * A blocking queue, so await can wait for events added from other threads.
		 */
		private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

		void add(Object... event) {
			queue.add(event);
		}

		Object[] await(String name) throws InterruptedException {
			return await(name, e -> true);
		}

		Object[] await(String name, Predicate<Object[]> match) throws InterruptedException {
			// One 5 s deadline covers the whole search, not each poll.
			long end = System.currentTimeMillis() + 5000;
			while (true) {
				// Once the deadline has passed, the remaining wait is zero or negative, so poll
				// returns null at once and the assert fails with "no " and the name.
				Object[] event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				assertNotNull("no " + name, event);
				// Events that don't match are dropped, not put back.
				if (event[0].equals(name) && match.test(event)) {
					return event;
				}
			}
		}

		@SuppressWarnings("unchecked")
		List<MediaItem> awaitList() throws InterruptedException {
			// Index 2 is the list; index 1 is the position.
			return (List<MediaItem>) await("onMediaList")[2];
		}

		@Override
		public void onStatus(DvrStatus status) {
			add("onStatus", status.isRecording, status.isTfExist);
		}

		@Override
		public void onDvrRecording(int on, int timeout) {
			// The timeout argument is not kept; index 1 is the on flag.
			add("onDvrRecording", on);
		}

		@Override
		public void onMediaList(int position, List<MediaItem> list) {
			add("onMediaList", position, list);
		}

		@Override
		public void onCmdAny(int cmd, int subCmd, byte[] data) {
			add("onCmdAny", cmd);
		}

		@Override
		public void onBroken(String path) {
			add("onBroken", path);
		}

		@Override
		public void onDownloadFileProgress(int size, int total) {
			// Index 1 holds the bytes so far and index 2 the total.
			add("onDownloadFileProgress", size, total);
		}

		@Override
		public void onDownloadFileCompletion(String path) {
			add("onDownloadFileCompletion", path);
		}

		@Override
		public void onFormatTFCompletion() {
			add("onFormatTFCompletion");
		}

		@Override
		public void onPlaybackStarted() {
			add("onPlaybackStarted");
		}

		@Override
		public void onPlaybackPlaying(int position, int total) {
			add("onPlaybackPlaying", position, total);
		}

		@Override
		public void onPlaybackStopped() {
			add("onPlaybackStopped");
		}
	}
	//endregion
}
