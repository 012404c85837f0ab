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

    void onOpened(ParcelFileDescriptor descriptor, ArCameraOpenResultParam param, String name) throws RemoteException;

    void onClosed(int code, String message) throws RemoteException;

    void onError(int code, String message);

    abstract class Stub extends Binder implements IGDCameraStateCallBack {

        public static final int FALLBACK_CODE = 0;

        public static IGDCameraStateCallBack asInterface(IBinder Param) {
            if (Param == null) {
                return null;
            }
            IInterface arcam = Param.queryLocalInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
            if (arcam != null && arcam instanceof IGDCameraStateCallBack) {
                return (IGDCameraStateCallBack) arcam;
            }
            return new Proxy(Param);
        }

        public Stub() {
            this.attachInterface(this, "com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
        }

        @Override
        public boolean onTransact(int code, Parcel Request, Parcel Response, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    Response.writeString("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    return true;
                case 1: /*TRANSACTION_onConnected*/
                    Request.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    onConnected();
                    Response.writeNoException();
                    return true;
                case 2: /*TRANSACTION_onDisconnected*/
                    Request.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    onDisconnected();
                    Response.writeNoException();
                    return true;
                case 3: /*TRANSACTION_onOpened*/ {
                    Request.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    ParcelFileDescriptor descriptor;
                    if (Request.readInt() != 0) {
                        descriptor = ParcelFileDescriptor.CREATOR.createFromParcel(Request);
                    } else {
                        descriptor = null;
                    }
                    ArCameraOpenResultParam param;
                    if (Request.readInt() != 0) {
                        param = ArCameraOpenResultParam.CREATOR.createFromParcel(Request);
                    } else {
                        param = null;
                    }
                    String name = Request.readString();
                    onOpened(descriptor, param, name);
                    Response.writeNoException();
                    return true;
                }
                case 4: /*TRANSACTION_onClosed*/ {
                    Request.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    int closedCode = Request.readInt();
                    String message = Request.readString();
                    onClosed(closedCode, message);
                    Response.writeNoException();
                    return true;
                }
                case 5: /*TRANSACTION_onError*/ {
                    Request.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    int errorCode = Request.readInt();
                    String message = Request.readString();
                    onError(errorCode, message);
                    Response.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, Request, Response, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IGDCameraStateCallBack {
            public IBinder mRemote;

            public Proxy(IBinder Param) {
                mRemote = Param;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onConnected() throws RemoteException {
                Parcel Request = Parcel.obtain();
                Parcel Response = Parcel.obtain();
                try {
                    Request.writeInterfaceToken("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    boolean status = mRemote.transact(1, Request, Response, 0);
                    if (!status) {
                        int fallback = FALLBACK_CODE;
                    }
                    Response.readException();
                } finally {
                    Response.recycle();
                    Request.recycle();
                }
            }

            @Override
            public void onDisconnected() throws RemoteException {
                Parcel Request = Parcel.obtain();
                Parcel Response = Parcel.obtain();
                try {
                    Request.writeInterfaceToken("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    boolean status = mRemote.transact(2, Request, Response, 0);
                    if (!status) {
                        int fallback = FALLBACK_CODE;
                    }
                    Response.readException();
                } finally {
                    Response.recycle();
                    Request.recycle();
                }
            }

            @Override
            public void onOpened(ParcelFileDescriptor descriptor, ArCameraOpenResultParam param, String name) throws RemoteException {
                Parcel Request = Parcel.obtain();
                Parcel Response = Parcel.obtain();
                try {
                    Request.writeInterfaceToken("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    if (descriptor != null) {
                        Request.writeInt(1);
                        descriptor.writeToParcel(Request, 0);
                    } else {
                        Request.writeInt(0);
                    }
                    if (param != null) {
                        Request.writeInt(1);
                        param.writeToParcel(Request, 0);
                    } else {
                        Request.writeInt(0);
                    }
                    Request.writeString(name);
                    boolean status = mRemote.transact(3, Request, Response, 0);
                    if (!status) {
                        int fallback = FALLBACK_CODE;
                    }
                    Response.readException();
                } finally {
                    Response.recycle();
                    Request.recycle();
                }
            }

            @Override
            public void onClosed(int code, String message) throws RemoteException {
                Parcel Request = Parcel.obtain();
                Parcel Response = Parcel.obtain();
                try {
                    Request.writeInterfaceToken("com.autonavi.amapauto.gdarcameraservice.IGDCameraStateCallBack");
                    Request.writeInt(code);
                    Request.writeString(message);
                    boolean status = mRemote.transact(4, Request, Response, 0);
                    if (!status) {
                        int fallback = FALLBACK_CODE;
                    }
                    Response.readException();
                } finally {
                    Response.recycle();
                    Request.recycle();
                }
            }

            // 该回调不经远程转发
            @Override
            public void onError(int code, String message) {
            }
        }
    }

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
