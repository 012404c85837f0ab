/*
 * Answers a two-value size query over binder with fixed numbers: transaction 1 replies 960 and
 * transaction 2 replies 544, each after a success header. Neither reads anything beyond the
 * interface token, and nothing changes state, so every call gets the same answer.
 */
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
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.autonavi.amapauto.gdarcameraservice.IGDSize");
                    return true;
                case 1: /*TRANSACTION_getWidth*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDSize");
                    reply.writeNoException();
                    reply.writeInt(960);
                    return true;
                }
                case 2: /*TRANSACTION_getHeight*/ {
                    data.enforceInterface("com.autonavi.amapauto.gdarcameraservice.IGDSize");
                    reply.writeNoException();
                    reply.writeInt(544);
                    return true;
                }
            }
            // Any other code, including the framework's own, falls through to Binder.onTransact.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * asBinder returns null, so this implementation cannot be handed across a process.
     */
    class Default implements IGDSize {
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
