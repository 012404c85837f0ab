/*
 * Robolectric test that drives the whole app through AppHost, with a shadow for duplicated file
 * descriptors. It toggles the cloud e-dog and the sound modes in the settings dialog and checks
 * the broadcasts sent to the map app. It feeds that app's own broadcasts back to the main screen's
 * panel. It then acts as the map app: it binds the AR camera service over raw Binder transactions
 * and reads a device frame from the shared memory the service returns.
 */
package com.zallalor.cardvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.view.View;

import app.core.feature.ar.camera.CameraHolder;
import app.dvr.ui.settings.DvrSettingsDialog;
import dvr.core.device.RecordingDevice;

import com.autonavi.amapauto.gdarcameraservice.IGDCameraService;
import com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack;
import com.autonavi.amapauto.gdarcameraservice.model.ArCameraOpenResultParam;
import com.zallalor.ardvr.R;
import com.zallalor.cardvr.service.MainService;
import com.zallalor.cardvr.ui.MainActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 11: AMap Auto's e-dog broadcasts on the main screen's panel, the cloud e-dog settings
 * sent to AMap, and the AR camera AMap binds, fed with the device's frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w1024dp-h600dp-land-mdpi", shadows = ShadowDupFileDescriptor.class)
public class AmapTest {
	private static final String SERVICE = "com.autonavi.amapauto.gdarcameraservice.IGDCameraService";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private AppHost host;

	/** What AMap last received with that KEY_TYPE, or null. */
	private Intent sentToAmap(int type) {
		// Searches newest first, so the latest broadcast of that KEY_TYPE wins; only the receive
		// action counts.
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("AUTONAVI_STANDARD_BROADCAST_RECV".equals(sent.get(i).getAction())
					&& sent.get(i).getIntExtra("KEY_TYPE", 0) == type) {
				return sent.get(i);
			}
		}
		return null;
	}

	private static Parcel call(IBinder binder, int code, IBinder callback) throws Exception {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// Each request starts with the interface token and the caller's package, then the callback
		// binder when one is given. transact must report the code as handled, and readException
		// rethrows any exception the service wrote.
		data.writeInterfaceToken(SERVICE);
		data.writeString("com.autonavi.amapauto");
		if (callback != null) {
			data.writeStrongBinder(callback);
		}
		assertTrue(binder.transact(code, data, reply, 0));
		reply.readException();
		return reply;
	}

	private static byte[] read(FileChannel channel, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		// A positional read at offset 0, so each call sees the memory from its start and the
		// channel's position never moves.
		channel.read(buffer, 0);
		return buffer.array();
	}

	@Test
	public void edogPanelAndArCamera() throws Exception {
		// The fake device's storage card, insertion and auto-record are set before launch, and the
		// launch then settles for 5 s.
		RecordingDevice.setTfDir(temp.newFolder("tf"));
		RecordingDevice.setTfInserted(true);
		RecordingDevice.setAutoRecord(true);
		host = new AppHost().launch().settle(Duration.ofSeconds(5));
		MainActivity main = (MainActivity) host.top.get();
		MainService service = (MainService) host.services.get(MainService.class).get();

		// the cloud e-dog switched on in the settings: AMap gets both settings, the panel shows
		main.findViewById(R.id.preview_layout).performClick();
		main.findViewById(R.id.menu_iv).performClick();
		main.findViewById(R.id.settings_view).performClick();
		DvrSettingsDialog dialog = (DvrSettingsDialog) main.currentDialog;
		dialog.othersTab.performClick();
		dialog.autoView.findViewById(R.id.settings_auto_tb).performClick();
		// Switching on the cloud e-dog sends two settings, checked here by their KEY_TYPE values.
		assertTrue(sentToAmap(12006).getBooleanExtra("EXTRA_SETTING_RESULT", false));
		assertEquals(2, sentToAmap(10064).getIntExtra("EXTRA_TYPE", 0));

		// voice warnings (ADAS tab, sound mode 3 then 4): a car ahead, as the engine reports it
		dialog.adasTab.performClick();
		dialog.adasView.findViewById(R.id.settings_adas_sound_mode_3_rb).performClick();
		service.adasCallback.onWarning(0);
		// The last broadcast after the warning is the speech request, which carries the warning
		// text.
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent tts = sent.get(sent.size() - 1);
		assertEquals("com.nwd.ACTION_SPEAK_TTS", tts.getAction());
		assertNotNull(tts.getStringExtra("extra_tts_text"));
		dialog.adasView.findViewById(R.id.settings_adas_sound_mode_4_rb).performClick();
		service.adasCallback.onWarning(0);
		// In mode 4 the same text reaches the map app.
		assertEquals(tts.getStringExtra("extra_tts_text"), sentToAmap(10078).getStringExtra("EXTRA_PLAY_SOUND_TEXT"));
		dialog.dismiss();
		assertNotNull(main.eDogView);

		// AMap: a speed camera 150 m ahead, limit 60; the panel blanks ten seconds later
		host.app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10001)
				.putExtra("CAMERA_TYPE", 0).putExtra("CAMERA_DIST", 150).putExtra("CAMERA_SPEED", 60));
		host.settle(Duration.ofMillis(100));
		assertEquals("150", main.eDogDistanceTv.getText().toString());
		assertEquals("60", main.eDogInfoTv.getText().toString());
		assertEquals(View.VISIBLE, main.eDogSuffixTv.getVisibility());
		assertEquals(R.drawable.widget_drawable_auto_ic_edog_measure_speed_loading,
				shadowOf(main.eDogTypeIv.getDrawable()).getCreatedFromResId());
		// Waits up to 11 s, the panel's ten seconds plus slack; "000" is the blanked distance.
		assertTrue(host.await(() -> "000".equals(main.eDogDistanceTv.getText().toString()), Duration.ofSeconds(11)));
		assertEquals(View.INVISIBLE, main.eDogTypeIv.getVisibility());

		// AMap reports its e-dog off: the app asks for it again, as its settings say
		shadowOf(host.app).clearBroadcastIntents();
		host.app.sendBroadcast(new Intent("AUTONAVI_STANDARD_BROADCAST_SEND").putExtra("KEY_TYPE", 10019)
				.putExtra("EXTRA_SETTING_RESULT_DOG", false));
		host.settle(Duration.ofMillis(100));
		assertEquals(2, sentToAmap(10064).getIntExtra("EXTRA_TYPE", 0));

		// AMap binds the AR camera, registers its callback and opens it
		IBinder camera = service.onBind(new Intent("com.autonavi.amapauto.gdarcameraservice"));
		List<Object> events = new ArrayList<>();
		ParcelFileDescriptor[] shared = new ParcelFileDescriptor[1];
		IGDCameraStateCallBack.Stub callback = new IGDCameraStateCallBack.Stub() {
			public void onConnected() {
				events.add("connected");
			}

			public void onDisconnected() {
				events.add("disconnected");
			}

			public void onOpened(ParcelFileDescriptor fd, ArCameraOpenResultParam param, String name) {
				shared[0] = fd;
				events.add(name);
			}

			public void onClosed(int code, String message) {
				events.add("closed");
			}

			public void onError(int code, String message) {
			}
		};
		// Registering the callback returns 1 and yields "connected". The next call also returns 1
		// and opens the camera, whose onOpened names the memory "SharedMem" and hands over its
		// descriptor.
		assertEquals(1, call(camera, 1, callback).readInt());
		assertEquals(1, call(camera, 8, null).readInt());
		assertEquals(List.of("connected", "SharedMem"), events);
		// Code 5 answers 1 while the camera is open and 0 after it closes, as the end of the test
		// shows.
		assertEquals(1, call(camera, 5, null).readInt());

		// a device frame arrives in the memory: header flag CAN_READ, 960x544, a sequence number
		FileChannel memory = new FileInputStream(shared[0].getFileDescriptor()).getChannel();
		// Polls for up to 3 s until the first byte is 1; a read error counts as not ready yet.
		assertTrue(host.await(() -> {
			try {
				return read(memory, 1)[0] == 1;
			} catch (IOException e) {
				return false;
			}
		}, Duration.ofSeconds(3)));
		// The header as read here: flag at byte 0, width at 4, height at 8, sequence number at 16,
		// pixels from byte 20, all ints little-endian.
		ByteBuffer header = ByteBuffer.wrap(read(memory, 20)).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(960, header.getInt(4));
		assertEquals(544, header.getInt(8));
		assertTrue(header.getInt(16) > 0);
		byte[] frame = read(memory, 20 + 960);
		// The first and last bytes of the first 960-byte row must differ, so the row is not a
		// uniform fill.
		assertTrue(frame[20] != frame[20 + 959]);

		// closed: the callback is told, the memory goes
		assertEquals(1, call(camera, 9, null).readInt());
		// Closing makes the callback hear closed and then disconnected, and clears CameraHolder's
		// memory file.
		assertEquals(List.of("connected", "SharedMem", "closed", "disconnected"), events);
		assertNull(CameraHolder.memoryFile);
		assertEquals(0, call(camera, 5, null).readInt());
	}
}
