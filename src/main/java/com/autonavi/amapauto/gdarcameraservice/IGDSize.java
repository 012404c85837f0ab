package com.autonavi.amapauto.gdarcameraservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGDSize extends IInterface {

    abstract class Stub extends Binder implements IGDSize {

        public Stub() {
            this.attachInterface(this, "com.autonavi.amapauto.gdarcameraservice.IGDSize");
        }

        @Override
        public boolean onTransact(int code, Parcel Request, Parcel Response, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    Response.writeString("com.autonavi.amapauto.gdarcameraservice.IGDSize");
                    return true;
                case 1: /*TRANSACTION_getWidth*/ {
                    Request.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDSize");
                    Response.writeNoException();
                    Response.writeInt(960);
                    return true;
                }
                case 2: /*TRANSACTION_getHeight*/ {
                    Request.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDSize");
                    Response.writeNoException();
                    Response.writeInt(544);
                    return true;
                }
            }
            return super.onTransact(code, Request, Response, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Default implements IGDSize {
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
