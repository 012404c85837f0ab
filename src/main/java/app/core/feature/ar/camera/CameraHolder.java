/*
 * Holds the process-wide state of one shared AR camera. The static fields describe the camera that
 * is open: its memory, a frame buffer and the opening pid, plus a header whose size fields are
 * fixed once at class load. Every holder instance therefore sees the same camera. Each instance
 * keeps its own callback list and size service, and CameraHolderStub exposes a holder over binder.
 */
package app.core.feature.ar.camera;

import android.graphics.ImageFormat;
import android.os.IInterface;
import android.os.MemoryFile;
import android.os.RemoteCallbackList;

import com.autonavi.amapauto.gdarcameraservice.IGDCameraService;
import com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack;
import com.autonavi.amapauto.gdarcameraservice.IGDSize;
import com.autonavi.amapauto.gdarcameraservice.model.ArCameraOpenResultParam;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The AR camera that MainService serves to AMap: one shared memory "SharedMem" of a 20-byte header
 * and one 960x544 I420 frame. Header: byte 0 the AccessMode flag, then little-endian ints at 4
 * width, 8 height, 12 frame size and 16 the frame's sequence number.
 */
public class CameraHolder {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 544;
    /**
     * I420 uses 12 bits per pixel: 960 * 544 = 522240 pixels, times 3/2 gives 783360 bytes per
     * frame.
     */
    public static final int FRAME_SIZE = WIDTH * HEIGHT * 3 / 2;
    public static final int HEADER_SIZE = 20;

    // the open camera: its memory, frame buffer and the pid of the process that opened it
    public static MemoryFile memoryFile;
    public static byte[] frameBuffer;
    public static int ownerPid;
    public static final byte[] header = new byte[HEADER_SIZE];
    public static final ArCameraOpenResultParam openResult =
            new ArCameraOpenResultParam(ImageFormat.YUV_420_888, WIDTH, HEIGHT, FRAME_SIZE);

    static {
        // Absolute puts leave the buffer position alone; bytes 0 to 3 and 16 to 19 stay zero here.
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(4, WIDTH).putInt(8, HEIGHT).putInt(12, FRAME_SIZE);
    }

    /**
     * RemoteCallbackList drops a registered callback when its process dies.
     */
    public final RemoteCallbackList<IGDCameraStateCallBack> callbacks = new RemoteCallbackList<>();
    // getRecommendSize: 960x544
    public final IInterface sizeService = new IGDSize.Stub() {
    };

    /**
     * The binder AMap gets when it binds MainService for the AR camera.
     */
    public static class CameraHolderStub extends IGDCameraService.Stub {
        public final CameraHolder holder;

        public CameraHolderStub(CameraHolder holder) {
            this.holder = holder;
        }
    }
}
