/*
 * Implements by hand the server side of a binder camera service. onTransact decodes each
 * transaction code and answers from static state in CameraHolder (memoryFile, frameBuffer, header,
 * openResult, ownerPid) and from the callback list reached through holder.holder.callbacks.
 * openCamera does four things: it starts the ProxyService stream when connected, records the
 * caller's pid as owner, prepares a 783380-byte shared memory region, and tells every registered
 * callback it is connected and then opened, passing a descriptor to that region. closeCamera
 * undoes this in reverse: it stops the stream, broadcasts closed and then disconnected, releases
 * the memory and clears the owner. The connected and opened queries and the catch-up on
 * registration all test the same pair: the caller's pid equals ownerPid and memoryFile is
 * non-null.
 */
package com.autonavi.amapauto.gdarcameraservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import app.core.feature.ar.camera.CameraHolder;
import app.core.feature.ar.camera.CameraHolder.CameraHolderStub;
import app.core.util.MemoryFileUtils;
import app.ipc.memory.header.flag.AccessMode;

import com.zallalor.dvr.service.ProxyService;
import com.autonavi.amapauto.gdarcameraservice.model.GDArCameraParam;

import java.io.IOException;

public interface IGDCameraService extends IInterface {

    abstract class Stub extends Binder implements IGDCameraService {

        public Stub() {
            // Registering this descriptor makes queryLocalInterface on this binder return this
            // object within the process. It is also the token every case checks with
            // enforceInterface.
            this.attachInterface(this, "com.autonavi.amapauto.gdarcameraservice.IGDCameraService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 10 must match the caller's numbering. Each case writes writeNoException
            // before its result, so the caller reads a success header first.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");
                    return true;
                case 1: /*TRANSACTION_registerCameraStateCallback*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    // Every call carries a leading string that is read and dropped; skipping it
                    // keeps the following reads aligned with the caller's layout.
                    data.readString();
                    IGDCameraStateCallBack arCam = IGDCameraStateCallBack.Stub.asInterface(data.readStrongBinder());

                    // This cast throws ClassCastException unless the concrete stub is a
                    // CameraHolderStub, and most cases below depend on it.
                    CameraHolderStub holder = (CameraHolderStub) this;
                    Log.d("ardvr", "registerCameraStateCallback");
                    // A callback that registers while its process already owns an open region is
                    // caught up at once with onConnected and onOpened, instead of waiting for the
                    // next openCamera broadcast.
                    if (CameraHolder.memoryFile != null && CameraHolder.ownerPid == Binder.getCallingPid()) {
                        try {
                            arCam.onConnected();
                            // 回调已打开
                            ParcelFileDescriptor fd = MemoryFileUtils.toDescriptor(CameraHolder.memoryFile);
                            if (fd != null) {
                                arCam.onOpened(fd, CameraHolder.openResult, "SharedMem");
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Replies 1 when register reports the callback was added and 0 otherwise;
                    // registration happens after the catch-up calls above.
                    boolean result = holder.holder.callbacks.register(arCam);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 2: /*TRANSACTION_unregisterCameraStateCallback*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();
                    IGDCameraStateCallBack arCam = IGDCameraStateCallBack.Stub.asInterface(data.readStrongBinder());

                    CameraHolderStub holder = (CameraHolderStub) this;
                    Log.d("ardvr", "unregisterCameraStateCallback");

                    boolean result = holder.holder.callbacks.unregister(arCam);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 3: /*TRANSACTION_isSupportArNavi*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();

                    Log.d("ardvr", "isSupportArNavi");
                    reply.writeNoException();
                    // Always answers 1 and checks nothing.
                    reply.writeInt(1);
                    return true;
                }
                case 4: /*TRANSACTION_getRecommendSize*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();

                    CameraHolderStub holder = (CameraHolderStub) this;
                    Log.d("ardvr", "getRecommendSize");
                    IInterface size = holder.holder.sizeService;
                    reply.writeNoException();
                    // A null sizeService is sent as a null binder, so the caller receives null in
                    // that case.
                    reply.writeStrongBinder(size != null ? size.asBinder() : null);
                    return true;
                }
                case 5: /*TRANSACTION_isCameraConnected*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();

                    Log.d("ardvr", "isCameraConnected: [pid = " + Binder.getCallingPid() + ", sMemoryFile = " + (CameraHolder.memoryFile != null) + "]");

                    // Only the process that made the last openCamera call sees true. Example: pid
                    // 1200 opened and pid 1300 asks, so the result is 0 even though the region
                    // exists.
                    boolean result = CameraHolder.ownerPid == Binder.getCallingPid() && CameraHolder.memoryFile != null;
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 6: /*TRANSACTION_isCameraOpened*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();

                    Log.d("ardvr", "isCameraOpened: [pid = " + Binder.getCallingPid() + ", sMemoryFile = " + (CameraHolder.memoryFile != null) + "]");

                    // This is the same test as isCameraConnected, so the two queries always agree.
                    boolean result = CameraHolder.ownerPid == Binder.getCallingPid() && CameraHolder.memoryFile != null;
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case 7: /*TRANSACTION_initCamera*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();
                    GDArCameraParam arCamera = null;
                    // Each parcelable comes after an int flag; 0 means null and nothing follows.
                    // The values read here do not affect the reply, which is always 1.
                    if (data.readInt() != 0) {
                        arCamera = GDArCameraParam.CREATOR.createFromParcel(data);
                    }
                    Surface surface = null;
                    if (data.readInt() != 0) {
                        surface = Surface.CREATOR.createFromParcel(data);
                    }
                    Log.d("ardvr", "initCamera");
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                }
                case 8: /*TRANSACTION_openCamera*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();

                    CameraHolderStub holder = (CameraHolderStub) this;

                    boolean connected = ProxyService.getInstance().isConnected();

                    Log.i("ardvr", "openCamera: [pid = " + Binder.getCallingPid() + ", dvr.isConnected = " + connected + "]");

                    if (connected) {
                        // The stream starts only when ProxyService reports a connection; the rest
                        // of openCamera runs either way, so callbacks are still told the camera
                        // opened.
                        ProxyService.getInstance().startStream(0, 25);
                    }

                    // 修改当前记录的相机进程
                    CameraHolder.ownerPid = Binder.getCallingPid();
                    // 创建或重置共享内存：20 字节头 + 783360 字节帧数据
                    MemoryFile memoryFile = CameraHolder.memoryFile;
                    // An existing region is kept unless frameBuffer is non-null and not 783360
                    // bytes long. In that case the region is closed and, through finally, set to
                    // null even if close throws, so it is rebuilt below.
                    if (memoryFile != null) {
                        byte[] frame = CameraHolder.frameBuffer;
                        if (frame != null && frame.length != 783360) {
                            try {
                                memoryFile.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                CameraHolder.memoryFile = null;
                            }
                        }
                    }
                    // The region is 783360 + 20 = 783380 bytes, and frameBuffer is allocated with
                    // it so the length check above passes next time. If creation throws, the field
                    // stays null, no onOpened is sent, and the reply still says 1.
                    if (CameraHolder.memoryFile == null) {
                        try {
                            CameraHolder.memoryFile = new MemoryFile("SharedMem", 783380);
                            CameraHolder.frameBuffer = new byte[783360];
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (CameraHolder.memoryFile != null) {
                        try {
                            byte[] header = CameraHolder.header;
                            // The first header byte is set to the CAN_WRITE flag before the 20
                            // header bytes are copied to offset 0 of the region, ahead of the
                            // frame data.
                            if (header.length >= 20) {
                                header[0] = AccessMode.CAN_WRITE.getFlag();
                            }
                            CameraHolder.memoryFile.writeBytes(header, 0, 0, 20);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // 回调已连接
                    int connectedCount = holder.holder.callbacks.beginBroadcast();
                    // Every callback hears onConnected before any hears onOpened, because the
                    // second broadcast begins only after finishBroadcast ends the first. A
                    // RemoteException from one callback is printed and the loop moves on to the
                    // next.
                    for (int index = 0; index < connectedCount; index++) {
                        try {
                            holder.holder.callbacks.getBroadcastItem(index).onConnected();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    holder.holder.callbacks.finishBroadcast();
                    // 回调已打开
                    int openedCount = holder.holder.callbacks.beginBroadcast();
                    for (int index = 0; index < openedCount; index++) {
                        try {
                            // The region is re-read and turned into a new descriptor for each
                            // callback, so each receiver gets its own ParcelFileDescriptor. A null
                            // descriptor skips that callback silently.
                            MemoryFile shared = CameraHolder.memoryFile;
                            if (shared != null) {
                                ParcelFileDescriptor fd = MemoryFileUtils.toDescriptor(shared);
                                if (fd != null) {
                                    holder.holder.callbacks.getBroadcastItem(index).onOpened(fd, CameraHolder.openResult, "SharedMem");
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    holder.holder.callbacks.finishBroadcast();
                    // 返回执行成功
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                }
                case 9: /*TRANSACTION_closeCamera*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();

                    CameraHolderStub holder = (CameraHolderStub) this;
                    boolean connected = ProxyService.getInstance().isConnected();

                    Log.i("ardvr", "closeCamera: [pid = " + Binder.getCallingPid() + ", dvr.isConnected = " + connected + "]");

                    // The caller's pid is not checked here, so any caller stops the stream and
                    // tears down the region for all callbacks.
                    if (connected) {
                        ProxyService.getInstance().stopStream();
                    }
                    // 回调已关闭
                    int closedCount = holder.holder.callbacks.beginBroadcast();
                    // Callbacks get onClosed with code 0 and a null message, then onDisconnected
                    // in a separate broadcast. Both are sent while the region is still open; it is
                    // closed only afterwards.
                    for (int index = 0; index < closedCount; index++) {
                        try {
                            holder.holder.callbacks.getBroadcastItem(index).onClosed(0, null);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    holder.holder.callbacks.finishBroadcast();
                    // 回调已断开
                    int disconnectedCount = holder.holder.callbacks.beginBroadcast();
                    for (int index = 0; index < disconnectedCount; index++) {
                        try {
                            holder.holder.callbacks.getBroadcastItem(index).onDisconnected();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    holder.holder.callbacks.finishBroadcast();
                    // 释放共享内存
                    MemoryFile memoryFile = CameraHolder.memoryFile;
                    // As in openCamera, finally sets the field to null even if close throws, so
                    // later connected and opened queries answer 0.
                    if (memoryFile != null) {
                        try {
                            memoryFile.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            CameraHolder.memoryFile = null;
                        }
                    }
                    // 清空服务记录的相机进程
                    CameraHolder.ownerPid = 0;
                    // 返回执行成功
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                }
                case 10: /*TRANSACTION_unInitCamera*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraService");

                    data.readString();

                    // Always answers 1 and changes no state; only closeCamera releases the region
                    // and clears the owner.
                    Log.d("ardvr", "unInitCamera");
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                }
            }
            // Unknown codes go to Binder.onTransact, which answers the framework's own codes and
            // returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * asBinder returns null and no methods are added, so this implementation has no binder to send
     * to another process.
     */
    class Default implements IGDCameraService {
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
