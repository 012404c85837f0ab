/*
 * Defines the callback through which the camera service reports state: connected, disconnected,
 * opened with a shared-memory descriptor, closed, and error. Stub turns incoming transactions into
 * calls on a local implementation, Proxy turns the same calls into transactions on a remote
 * binder, and asInterface picks between them. Proxy's transaction codes 1 to 4 and its parcel
 * layout must stay in step with Stub.onTransact, or the receiver reads the wrong fields. Default
 * gives an implementation in which every callback does nothing.
 */
package com.autonavi.amapauto.gdarcameraservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.autonavi.amapauto.gdarcameraservice.model.ArCameraOpenResultParam;

public interface IGDCameraStateCallBack extends IInterface {

    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;

    /**
     * The descriptor and param may each be null; on the wire each one is preceded by a 1 or 0
     * flag.
     */
    void onOpened(ParcelFileDescriptor descriptor, ArCameraOpenResultParam param, String name) throws RemoteException;

    void onClosed(int code, String message) throws RemoteException;

    /**
     * Unlike the other four methods, onError declares no RemoteException.
     */
    void onError(int code, String message);

    abstract class Stub extends Binder implements IGDCameraStateCallBack {

        /**
         * Returns null for a null binder, and the local object itself when the binder lives in
         * this process under this descriptor. Otherwise it returns a Proxy that sends each call as
         * a transaction.
         */
        public static IGDCameraStateCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface arcam = obj.queryLocalInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
            if (arcam != null && arcam instanceof IGDCameraStateCallBack) {
                return (IGDCameraStateCallBack) arcam;
            }
            return new Proxy(obj);
        }

        public Stub() {
            // Registers this object under the descriptor string so that asInterface in the same
            // process finds it through queryLocalInterface.
            this.attachInterface(this, "com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the interface token written by Proxy, reads arguments in the order
            // Proxy writes them, calls the method, and then writes a success header.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    return true;
                case 1: /*TRANSACTION_onConnected*/
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    onConnected();
                    reply.writeNoException();
                    return true;
                case 2: /*TRANSACTION_onDisconnected*/
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    onDisconnected();
                    reply.writeNoException();
                    return true;
                case 3: /*TRANSACTION_onOpened*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    ParcelFileDescriptor descriptor;
                    // A flag of 0 means the sender passed null and wrote no descriptor; the same
                    // rule applies to param below.
                    if (data.readInt() != 0) {
                        descriptor = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        descriptor = null;
                    }
                    ArCameraOpenResultParam param;
                    if (data.readInt() != 0) {
                        param = ArCameraOpenResultParam.CREATOR.createFromParcel(data);
                    } else {
                        param = null;
                    }
                    // name is read last, after both optional objects, matching the order in
                    // Proxy.onOpened.
                    String name = data.readString();
                    onOpened(descriptor, param, name);
                    reply.writeNoException();
                    return true;
                }
                case 4: /*TRANSACTION_onClosed*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    int closedCode = data.readInt();
                    String message = data.readString();
                    onClosed(closedCode, message);
                    reply.writeNoException();
                    return true;
                }
                // Code 5 is decoded like the others, even though Proxy.onError sends no
                // transaction.
                case 5: /*TRANSACTION_onError*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    int errorCode = data.readInt();
                    String message = data.readString();
                    onError(errorCode, message);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall back to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IGDCameraStateCallBack {
            /**
             * Every call is sent through this remote binder, and asBinder hands it back.
             */
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onConnected() throws RemoteException {
                // Parcels come from the pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    // Flag 0 makes this a two-way call that waits for the reply. readException
                    // rethrows an exception the receiver wrote, or returns normally on success.
                    mRemote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDisconnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onOpened(ParcelFileDescriptor descriptor, ArCameraOpenResultParam param, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    // Writes 1 and then the object, or 0 alone for null, which is what Stub reads
                    // back. With flag 0 the descriptor is not closed by writing, so the caller
                    // still owns it.
                    if (descriptor != null) {
                        data.writeInt(1);
                        descriptor.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (param != null) {
                        data.writeInt(1);
                        param.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(name);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onClosed(int code, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    // code goes before message, the same order in which Stub reads them.
                    data.writeInt(code);
                    data.writeString(message);
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // 该回调不经远程转发
            @Override
            public void onError(int code, String message) {
            }
        }
    }

    /**
     * Every method is empty and asBinder returns null, so calls on this do nothing and it cannot
     * be sent to another process.
     */
    class Default implements IGDCameraStateCallBack {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onOpened(ParcelFileDescriptor descriptor, ArCameraOpenResultParam param, String name) {
        }

        @Override
        public void onClosed(int code, String message) {
        }

        @Override
        public void onError(int code, String message) {
        }
    }
}
