/*
 * Defines a Binder callback through which one process tells another that a shared YUV frame source
 * was opened, updated or closed. A caller gets an IShareYUVCallback from asInterface, which
 * returns a Stub in the same process directly and otherwise wraps the remote binder in a Proxy
 * that turns each call into a one-way transaction. On the receiving side, Stub.onTransact unpacks
 * the same parcel layout and calls the matching method. Proxy and Stub must write and read fields
 * in the same order and share DESCRIPTOR and the transaction codes, while Default is a no-op
 * implementation.
 */
package com.zallalor.binddvr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IShareYUVCallback extends IInterface {
	// ===== public =============================================================
	void onShareYUVOpened(
			ParcelFileDescriptor pfd, 
			int   pixelFmt, 
			int   framePixelWidthPerLine, 
			int   frameWidth, 
			int   frameHeight, 
			int   frameRate
	) throws RemoteException;
	
	/**
	 * Sent with only the interface token, so this call carries no frame data of its own.
	 */
	void onShareYUVUpdated() throws RemoteException;

	void onShareYUVClosed() throws RemoteException;

	// ===== inner class ========================================================
	class Default implements IShareYUVCallback {
		@Override
		public void onShareYUVOpened(
				ParcelFileDescriptor pfd, 
				int pixelFmt, 
				int framePixelWidthPerLine, 
				int frameWidth, 
				int frameHeight, 
				int frameRate
		) {}
		
		@Override
		public void onShareYUVUpdated() {}

		@Override
		public void onShareYUVClosed() {}

		@Override
		public IBinder asBinder() {
			// Default has no binder behind it, so it has nothing to send across processes.
			return null;
		}
	}

	/**
	 * Receivers extend Stub and implement the three callbacks, and incoming transactions reach
	 * them through onTransact.
	 */
	abstract class Stub extends Binder implements IShareYUVCallback {
		// ===== inner class ====================================================
		public static class Proxy implements IShareYUVCallback {
			// ===== field ======================================================
			public IBinder mRemote;

			// ===== life cycle =================================================
			public Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onShareYUVOpened(
					ParcelFileDescriptor pfd, 
					int pixelFmt, 
					int framePixelWidthPerLine, 
					int frameWidth, 
					int frameHeight, 
					int frameRate
			) throws RemoteException {
				// The parcel comes from the shared pool and is returned in finally even when
				// transact throws.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A leading 1 or 0 tells onTransact whether a descriptor follows, so a null
					// pfd goes over the wire as the single 0.
					if (pfd != null) {
						data.writeInt(1);
						pfd.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					data.writeInt(pixelFmt);
					data.writeInt(framePixelWidthPerLine);
					data.writeInt(frameWidth);
					data.writeInt(frameHeight);
					data.writeInt(frameRate);
					// FLAG_ONEWAY with a null reply makes transact return without waiting, so the
					// receiver's result or exception never comes back to the caller.
					this.mRemote.transact(TRANSACTION_onShareYUVOpened, data, null, FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onShareYUVUpdated() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onShareYUVUpdated, data, null, FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onShareYUVClosed() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onShareYUVClosed, data, null, FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
		}

		// ===== static api =================================================
		public static IShareYUVCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A Stub attached under the same descriptor in this process is found here, so
			// same-process callers skip parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IShareYUVCallback) {
				return (IShareYUVCallback)iin;
			}
			return new Proxy(obj);
		}

		// ===== life cycle =================================================
		public Stub() {
			// Registers this object under DESCRIPTOR, which is what lets asInterface's
			// queryLocalInterface return it locally.
			this.attachInterface(this, DESCRIPTOR);
		}

		// ===== api ========================================================
		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
			
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onShareYUVOpened: {
				// Checks the token written by the Proxy's writeInterfaceToken, and a parcel with
				// another descriptor is rejected before any field is read.
				data.enforceInterface(DESCRIPTOR);
				ParcelFileDescriptor pfd = null;	
				// Reads mirror the Proxy's writes exactly: flag, optional descriptor, then the
				// five ints in the same order.
				if (0 != data.readInt()) {
					pfd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
				}
				int pixelFmt = data.readInt();
				int framePixelWidthPerLine = data.readInt();
				int frameWidth = data.readInt();
				int frameHeight = data.readInt();
				int frameRate = data.readInt();
				this.onShareYUVOpened(pfd, pixelFmt, framePixelWidthPerLine, frameWidth, frameHeight,frameRate);
				return true;
			}
			case TRANSACTION_onShareYUVUpdated: {
				data.enforceInterface(DESCRIPTOR);
				this.onShareYUVUpdated();
				return true;
			}
			case TRANSACTION_onShareYUVClosed: {
				data.enforceInterface(DESCRIPTOR);
				this.onShareYUVClosed();
				return true;
			}
			}
			// Any code not handled above falls back to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static final String DESCRIPTOR = "com.zallalor.binddvr.IShareYUVCallback";

		/**
		 * The codes do not follow declaration order (Closed is FIRST+1, Updated is FIRST+2), so
		 * Proxy and Stub must use these constants and changing a value changes the protocol for
		 * every peer.
		 */
		private static final int TRANSACTION_onShareYUVOpened  = (IBinder.FIRST_CALL_TRANSACTION);
		private static final int TRANSACTION_onShareYUVClosed  = (IBinder.FIRST_CALL_TRANSACTION + 1);
		private static final int TRANSACTION_onShareYUVUpdated = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}
}
