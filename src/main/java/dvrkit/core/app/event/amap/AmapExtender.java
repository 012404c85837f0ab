/*
 * Frame data and the handshake flag live in CameraHolder's static memoryFile, frameBuffer and
 * header, which the camera stub shares. pushFrame reads them under the CameraHolder.class lock for
 * its whole run. handler runs on the main looper and reacts only to message 3, restarting stream 0
 * when a camera is open but nothing is streaming. onFirmwareVersion and onHostAddress only store
 * and log their values. frameIndex counts written frames and numbers each one in the header.
 */
package dvrkit.core.app.event.amap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.Message;
import android.util.Log;

import app.core.feature.ar.camera.CameraHolder;
import app.core.feature.ar.camera.CameraHolder.CameraHolderStub;
import app.ipc.memory.header.flag.AccessMode;

import com.zallalor.dvr.service.ProxyService;
import com.zallalor.libs.Libyuv;

import dvr.core.device.DvrDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * MainService's link to AMap Auto: the AR camera service AMap binds (cameraServiceStub), the
 * frames of the device stream written into its shared memory (pushFrame), AMap's own broadcasts
 * and the remote-control broadcasts (remoteControl).
 */
public class AmapExtender {
	// ===== field ======================================================
	/** 0: MainService pushes every frame of the device stream into the AR camera. */
	public static int frameMode = 0;

	public final Context context;
	public final CameraHolderStub cameraServiceStub = new CameraHolderStub(new CameraHolder());
	public RemoteControl remoteControl;
	public String firmwareVersion;
	public String hostAddress;
	/**
	 * Incremented before each header write, so the first frame is numbered 1. As an int, it wraps
	 * to negative after Integer.MAX_VALUE frames.
	 */
	public int frameIndex;

	/** Registered for AMap's broadcasts beside MainService's receiver, which handles them. */
	public final BroadcastReceiver amapReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 3: the device connected; an AR camera opened while it was away gets its stream (one
			// opened before is streaming again through ProxyService)
			ProxyService service = ProxyService.getInstance();
			// Skipped when no camera memory exists, the link is down or streams is nonzero, so a
			// second start is never issued over a running stream. The arguments 0 and 25 go to
			// ProxyService as they stand.
			if (msg.what == 3 && CameraHolder.memoryFile != null && service.isConnected() && service.streams == 0) {
				service.startStream(0, 25);
			}
		}
	};

	public AmapExtender(Context context) {
		this.context = context;
	}

	// ===== api ========================================================
	public void onFirmwareVersion(DvrDevice device, String version) {
		firmwareVersion = version;
		Log.d("ardvr", "Extender: firmware " + version);
	}

	public void onHostAddress(DvrDevice device, String ip) {
		hostAddress = ip;
		Log.d("ardvr", "Extender: host " + ip);
	}

	/**
	 * Writes an I420 frame of the device stream, scaled to 960x544, into the open AR camera's
	 * memory once AMap has taken the last one (flag CAN_WRITE), then flags it CAN_READ.
	 */
	public void pushFrame(byte[] image, int width, int height) {
		synchronized (CameraHolder.class) {
			MemoryFile memoryFile = CameraHolder.memoryFile;
			byte[] frame = CameraHolder.frameBuffer;
			// With no open camera memory, no frame buffer or no image, the frame is dropped, not
			// queued.
			if (memoryFile == null || frame == null || image == null) {
				return;
			}
			try {
				byte[] flag = new byte[1];
				// Byte 0 is the handshake flag. Anything other than CAN_WRITE means AMap has not
				// taken the last frame yet, so this one is dropped rather than written over it.
				memoryFile.readBytes(flag, 0, 0, 1);
				if (flag[0] != AccessMode.CAN_WRITE.getFlag()) {
					return;
				}
				// A frame of the same size is copied straight, min(image.length, frame.length)
				// bytes. Other sizes, e.g. 1280x720, are scaled by Libyuv to WIDTH x HEIGHT, and a
				// nonzero return drops the frame before the memory is touched.
				if (width == CameraHolder.WIDTH && height == CameraHolder.HEIGHT) {
					System.arraycopy(image, 0, frame, 0, Math.min(image.length, frame.length));
				} else if (Libyuv.yuvScaleI420(image, width, height, frame, CameraHolder.WIDTH, CameraHolder.HEIGHT, 0) != 0) {
					return;
				}
				// The pixels are written after the header area first, and only then is the header
				// rewritten, so CAN_READ never appears before the data it announces.
				memoryFile.writeBytes(frame, 0, CameraHolder.HEADER_SIZE, frame.length);
				// Cloned so the shared template keeps its own flag; the copy gets CAN_READ in byte
				// 0 and the frame number, little-endian, in bytes 16 to 19.
				byte[] header = CameraHolder.header.clone();
				header[0] = AccessMode.CAN_READ.getFlag();
				ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(16, ++frameIndex);
				memoryFile.writeBytes(header, 0, 0, CameraHolder.HEADER_SIZE);
			} catch (Exception e) {
				// closed by closeCamera meanwhile
				e.printStackTrace();
			}
		}
	}
}
