/*
 * Binder interface through which one side announces three events: a shared frame source opening
 * with its file descriptor and format, each new frame, and the source closing. Proxy packs a call
 * into a Parcel and sends it over an IBinder. Stub.onTransact on the receiving side reads the
 * Parcel back in the same order and calls the Stub subclass's method. asInterface picks between
 * the two, so a caller in the same process gets the object itself.
 */
package com.zallalor.binddvr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * Binder callback for a shared source frame stream. The proxy sends all three calls as one-way
 * transactions, so the caller never waits for the receiver and gets no reply.
 */
public interface IShareSrcCallback extends IInterface {
	// ===== public =============================================================
	void onShareSrcOpened(
			ParcelFileDescriptor pfd, 
			int   pixelFmt, 
			int   framePixelWidthPerLine, 
			int   frameWidth, 
			int   frameHeight, 
			int   frameRate
	) throws RemoteException;
	
	void onShareSrcUpdated() throws RemoteException;

	void onShareSrcClosed() throws RemoteException;

	// ===== inner class ========================================================
	class Default implements IShareSrcCallback {
		@Override
		public void onShareSrcOpened(
				ParcelFileDescriptor pfd, 
				int pixelFmt, 
				int framePixelWidthPerLine, 
				int frameWidth, 
				int frameHeight, 
				int frameRate
		) {}
		
		@Override
		public void onShareSrcUpdated() {}

		@Override
		public void onShareSrcClosed() {}

		@Override
		public IBinder asBinder() {
			// Default has no binder behind it and simply ignores every call.
			return null;
		}
	}

	/**
	 * Receiving side. Subclass it to handle the callbacks; onTransact unpacks each call and
	 * dispatches it to this object.
	 */
	abstract class Stub extends Binder implements IShareSrcCallback {
		// ===== inner class ====================================================
		public static class Proxy implements IShareSrcCallback {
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
			public void onShareSrcOpened(
					ParcelFileDescriptor pfd, 
					int pixelFmt, 
					int framePixelWidthPerLine, 
					int frameWidth, 
					int frameHeight, 
					int frameRate
			) throws RemoteException {
				// Every call takes a pooled Parcel and gives it back in finally, even when
				// transact throws.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// A 1 or 0 flag goes before the descriptor so the receiver knows whether one
					// follows; onTransact reads it the same way.
					if (pfd != null) {
						data.writeInt(1);
						pfd.writeToParcel(data, 0);
					}
					else {
						data.writeInt(0);
					}
					// The five ints must stay in this order, because onTransact reads them back in
					// it.
					data.writeInt(pixelFmt);
					data.writeInt(framePixelWidthPerLine);
					data.writeInt(frameWidth);
					data.writeInt(frameHeight);
					data.writeInt(frameRate);
					// FLAG_ONEWAY with no reply Parcel makes transact return without waiting for
					// the receiver to run the method.
					this.mRemote.transact(TRANSACTION_onShareSrcOpened, data, null, FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onShareSrcUpdated() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onShareSrcUpdated, data, null, FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}

			@Override
			public void onShareSrcClosed() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					this.mRemote.transact(TRANSACTION_onShareSrcClosed, data, null, FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
		}

		// ===== static api =================================================
		public static IShareSrcCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// When the Stub lives in this process, queryLocalInterface finds the object its
			// constructor attached, so no Parcel is used.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IShareSrcCallback) {
				return (IShareSrcCallback)iin;
			}
			return new Proxy(obj);
		}

		// ===== life cycle =================================================
		public Stub() {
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
			// The framework's interface query is answered with the descriptor.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onShareSrcOpened: {
				// enforceInterface checks the token the Proxy wrote first and throws on a
				// mismatch.
				data.enforceInterface(DESCRIPTOR);
				ParcelFileDescriptor pfd = null;	
				if (0 != data.readInt()) {
					pfd = ParcelFileDescriptor.CREATOR.createFromParcel(data);
				}
				int pixelFmt = data.readInt();
				int framePixelWidthPerLine = data.readInt();
				int frameWidth = data.readInt();
				int frameHeight = data.readInt();
				int frameRate = data.readInt();
				this.onShareSrcOpened(pfd, pixelFmt, framePixelWidthPerLine, frameWidth, frameHeight,frameRate);
				return true;
			}
			case TRANSACTION_onShareSrcUpdated: {
				data.enforceInterface(DESCRIPTOR);
				this.onShareSrcUpdated();
				return true;
			}
			case TRANSACTION_onShareSrcClosed: {
				data.enforceInterface(DESCRIPTOR);
				this.onShareSrcClosed();
				return true;
			}
			}
			// Codes this interface doesn't know go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static final String DESCRIPTOR = "com.zallalor.binddvr.IShareSrcCallback";

		/**
		 * Both sides must use these same codes. They don't follow the order in which the methods
		 * are declared, so a new method needs a new code rather than a shift of these.
		 */
		private static final int TRANSACTION_onShareSrcOpened  = (IBinder.FIRST_CALL_TRANSACTION);
		private static final int TRANSACTION_onShareSrcClosed  = (IBinder.FIRST_CALL_TRANSACTION + 1);
		private static final int TRANSACTION_onShareSrcUpdated = (IBinder.FIRST_CALL_TRANSACTION + 2);
	}
}
