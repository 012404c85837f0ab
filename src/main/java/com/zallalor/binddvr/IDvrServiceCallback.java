/*
 * Defines the event channel a DVR service uses to call back into its client, along with both ends
 * of the Binder transport for it. On the sending side, Proxy turns each callback into a parcel
 * that starts with the interface token and carries a numeric code. On the receiving side,
 * Stub.onTransact checks the token, reads the arguments back in the order Proxy wrote them, and
 * calls the matching method on the subclass. Codes 4 to 9 have no interface method. onTransact
 * sends them straight to the DvrClient held by the Stub, so the Stub must be a
 * DvrClient.ServiceCallback. Default gives an empty body for every callback and has no binder.
 */
package com.zallalor.binddvr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import app.dvr.client.DvrClient;
import app.dvr.device.listener.DeviceEventListener;

import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.coredvr.MediaItem;
import com.zallalor.coredvr.ReviewItem;

import java.io.IOException;
import java.util.List;

/**
 * Callback contract a DVR service uses to push events to a client over Binder. Proxy sends every
 * method one-way, so no method returns data to the sender, and an exception thrown in the receiver
 * never reaches it.
 */
public interface IDvrServiceCallback extends IInterface {
    /**
     * Travels as code 1 with commandType as its only argument after the token.
     */
    void onCommandResult(int commandType) throws RemoteException;

    /**
     * Travels as code 2. The receiver gets the int exactly as written, and nothing on either side
     * checks its range.
     */
    void onStateChanged(int state) throws RemoteException;

    /**
     * Travels as code 3. orientation is written and read before state, so swapping the parameters
     * on only one side would swap the two values without any error.
     */
    void onSized(int orientation, int state) throws RemoteException;

    /**
     * Travels as code 10. A null videoPath is written as a null string and arrives as null.
     */
    void onCaptureMjpegCompletion(String videoPath) throws RemoteException;

    void onCaptureVideoCompletion(String videoPath) throws RemoteException;

    /**
     * Travels as code 12 with only the token, so the receiver learns that an exception happened
     * but gets no detail about it.
     */
    void onException() throws RemoteException;

    /**
     * Travels as code 13 with no arguments.
     */
    void onInitialized() throws RemoteException;

    void onFirmwareVersion(String firmwareVersion) throws RemoteException;

    void onFirmwareEdition(String firmwareEdition) throws RemoteException;

    /**
     * Travels as code 16. A null settings object survives the trip: Proxy writes a 0 flag in place
     * of the object, and onTransact then hands null to the receiver.
     */
    void onSettings(DvrSettings dvrSettings) throws RemoteException;

    /**
     * Travels as code 17, with the same null handling as onSettings.
     */
    void onStatus(DvrStatus dvrStatus) throws RemoteException;

    /**
     * Travels as code 18. cameraActivationId is written and read before recordState.
     */
    void onDvrRecording(int cameraActivationId, int recordState) throws RemoteException;

    void onFormatTFPrepared() throws RemoteException;

    void onFormatTFCompletion() throws RemoteException;

    void onLoadPlaybackPrepared(int state) throws RemoteException;

    void onLoadPlaybackError(int errorCode) throws RemoteException;

    /**
     * Travels as code 23. totalCount goes separately from the list, and nothing here checks it
     * against the list size. The list arrives as null when the sender passed null.
     */
    void onMediaList(int totalCount, List<MediaItem> list) throws RemoteException;

    void onLoadPlaybackExit(int state) throws RemoteException;

    /**
     * Travels as code 25, the first code with a named constant. The current position is written
     * and read before the total length.
     */
    void onPlaybackPlaying(int currentPositionSeconds, int totalLengthSeconds) throws RemoteException;

    void onPlaybackStarted() throws RemoteException;

    void onPlaybackPaused() throws RemoteException;

    void onPlaybackStopped() throws RemoteException;

    void onDownloadFilePrepared(String fileName) throws RemoteException;

    void onDownloadFileError(String errorMessage) throws RemoteException;

    void onDownloadFileCompletion(String fileName) throws RemoteException;

    /**
     * The two ints pass through as given. For example, a call with (512, 2048) reaches the
     * receiver as the same pair, with no scaling or bounds check.
     */
    void onDownloadFileProgress(int progress, int progressMax) throws RemoteException;

    void onDownloadThumbnailPrepared(String fileName) throws RemoteException;

    void onDownloadThumbnailError(String errorMessage) throws RemoteException;

    void onDownloadThumbnailCompletion(String fileName) throws RemoteException;

    /**
     * Travels as code 36. unixTime is the only long on this channel, and it sits between
     * positionSecond and the presence flag for reviewItem.
     */
    void onReviewPosition(int positionSecond, long unixTime, ReviewItem reviewItem) throws RemoteException;

    void onUpgradeError(int errorCode, String errorMessage) throws RemoteException;

    void onUpgradeReady() throws RemoteException;

    void onUpgradeUpload(int progress, int total) throws RemoteException;

    void onUpgradeExecute() throws RemoteException;

    /**
     * Travels as code 41. The three floats are read back in x, y, z order, matching the order
     * Proxy writes them.
     */
    void onGSensorStatus(float sensorX, float sensorY, float sensorZ) throws RemoteException;

    /**
     * Travels as code 42. The byte array goes with its length, and a null array arrives as null.
     */
    void onCmdAny(int cmd, int subCmd, byte[] data) throws RemoteException;

    void onBroken(String broken) throws RemoteException;

    /**
     * Travels as code 44. The arguments go in the order handle, startUtc, endUtc, totalRecords.
     */
    void onReviewHistoryBegin(int handle, String startUtc, String endUtc, int totalRecords) throws RemoteException;

    /**
     * Travels as code 45. This is the only callback besides onMediaList that carries a typed list.
     */
    void onReviewList(int handle, String startUtc, String endUtc, int index, List<ReviewItem> list) throws RemoteException;

    /**
     * Receiving side. A subclass supplies the callback bodies, and Binder delivers each incoming
     * parcel to onTransact, which decodes the arguments and calls them.
     */
    public static abstract class Stub extends Binder implements IDvrServiceCallback {
        /**
         * Every Proxy call writes this string as the interface token, and every case in onTransact
         * checks it before reading arguments. asInterface also uses it as the lookup key. Both
         * processes must therefore use the same string.
         */
        private static final String DESCRIPTOR = "com.zallalor.binddvr.IDvrServiceCallback";
        /**
         * These codes are the wire contract with the other process. Changing or reusing a number
         * breaks peers built with the old numbering. Codes 1 to 24 appear only as literals in
         * onTransact and Proxy, so check both places when renumbering.
         */
        static final int TRANSACTION_onBroken = 43;
        static final int TRANSACTION_onCmdAny = 42;
        static final int TRANSACTION_onDownloadFileCompletion = 31;
        static final int TRANSACTION_onDownloadFileError = 30;
        static final int TRANSACTION_onDownloadFilePrepared = 29;
        static final int TRANSACTION_onDownloadFileProgress = 32;
        static final int TRANSACTION_onDownloadThumbnailCompletion = 35;
        static final int TRANSACTION_onDownloadThumbnailError = 34;
        static final int TRANSACTION_onDownloadThumbnailPrepared = 33;
        static final int TRANSACTION_onGSensorStatus = 41;
        static final int TRANSACTION_onPlaybackPaused = 27;
        static final int TRANSACTION_onPlaybackPlaying = 25;
        static final int TRANSACTION_onPlaybackStarted = 26;
        static final int TRANSACTION_onPlaybackStopped = 28;
        static final int TRANSACTION_onReviewHistoryBegin = 44;
        static final int TRANSACTION_onReviewList = 45;
        static final int TRANSACTION_onReviewPosition = 36;
        static final int TRANSACTION_onUpgradeError = 37;
        static final int TRANSACTION_onUpgradeExecute = 40;
        static final int TRANSACTION_onUpgradeReady = 38;
        static final int TRANSACTION_onUpgradeUpload = 39;

        /**
         * A Stub is built on the receiving side and passed to the service as its binder.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns this
            // object. That lets asInterface skip the Proxy when both ends share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Wraps a binder received from elsewhere, and null in gives null out. A binder that lives
         * in this process and was attached under DESCRIPTOR comes back as the object itself, so
         * calls are plain Java calls with no parceling. Any other binder gets a Proxy that
         * marshals each call.
         */
        public static IDvrServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only for a binder that lives in this process and
            // was attached under a matching descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object of some other type also falls through to a Proxy, so the cast below
            // only ever sees an IDvrServiceCallback.
            if (iin == null || !(iin instanceof IDvrServiceCallback)) {
                return new Proxy(obj);
            }
            return (IDvrServiceCallback) iin;
        }

        /**
         * The Stub is itself the binder that is handed to the other side.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returning true tells Binder the code was handled. Every known code returns true once its
         * method has returned, even when the event was dropped because no client was attached.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // These locals are shared by several cases that rebuild nullable objects from the
            // parcel, so each case assigns one before reading it.
            ParcelFileDescriptor descriptor;
            DvrSettings settings;
            DvrStatus status;
            ReviewItem item;
            // INTERFACE_TRANSACTION is the system's descriptor query. It is answered through reply
            // and is checked before the switch, without any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                // Each case first runs enforceInterface, which consumes the token at the front of
                // the parcel and throws SecurityException if it does not match. The argument reads
                // that follow therefore start at the right place.
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    onCommandResult(data.readInt());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onStateChanged(data.readInt());
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readInt yields
                    // orientation and the second yields state, matching the order Proxy writes
                    // them.
                    onSized(data.readInt(), data.readInt());
                    return true;
                case 4: {
                    // Stream transactions 4-9 are handled by the client bound to this callback.
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int is a presence flag. Nonzero means a ParcelFileDescriptor
                    // follows in the parcel, and zero means none was sent.
                    if (data.readInt() != 0) {
                        descriptor = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        descriptor = null;
                    }
                    // The five ints are read in a fixed order (activation id, camera, fps, bps,
                    // state), and they are read whether or not a client is attached.
                    int cameraActivationId = data.readInt();
                    int camera = data.readInt();
                    int fps = data.readInt();
                    int bps = data.readInt();
                    int state = data.readInt();
                    // The cast throws ClassCastException when this Stub is not a
                    // DvrClient.ServiceCallback. A null client drops the event after its arguments
                    // have been read, and closes the descriptor it carried.
                    DvrClient client = ((DvrClient.ServiceCallback) this).client;
                    if (client != null) {
                        // On this path the descriptor is passed on without being closed. Only the
                        // branch with no client closes it here.
                        DvrClient.onPrimaryStream(client, descriptor, cameraActivationId, camera, fps, bps, state);
                    } else if (descriptor != null) {
                        try {
                            // A failed close is ignored, and the transaction is still reported as
                            // handled.
                            descriptor.close();
                        } catch (IOException e) {
                        }
                    }
                    return true;
                }
                case 5: {
                    // Code 5 carries no arguments. The event reaches DvrClient.onPrimaryPlay only
                    // when a client is attached.
                    data.enforceInterface(DESCRIPTOR);
                    DvrClient client = ((DvrClient.ServiceCallback) this).client;
                    if (client != null) {
                        DvrClient.onPrimaryPlay(client);
                    }
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    DvrClient client = ((DvrClient.ServiceCallback) this).client;
                    // The ready event goes on only when a client is attached and has both a
                    // nonzero sessionId and a session object. In every other case it is dropped
                    // without trace.
                    if (client != null && client.sessionId != 0 && client.session != null) {
                        // The listener field is read into a local once, so the null check and the
                        // call always use the same reference.
                        DeviceEventListener listener = client.deviceListener;
                        if (listener != null) {
                            // The listener gets the client itself as its argument, not any value
                            // from the parcel, because code 6 carries nothing after the token.
                            listener.onReady(client);
                        }
                    }
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    // Code 7 has the same wire layout as code 4 (flag, optional descriptor, five
                    // ints) and the same handling when no client is attached, but it goes to
                    // onSecondaryStream.
                    if (data.readInt() != 0) {
                        descriptor = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        descriptor = null;
                    }
                    int cameraActivationId = data.readInt();
                    int camera = data.readInt();
                    int fps = data.readInt();
                    int bps = data.readInt();
                    int state = data.readInt();
                    DvrClient client = ((DvrClient.ServiceCallback) this).client;
                    if (client != null) {
                        DvrClient.onSecondaryStream(client, descriptor, cameraActivationId, camera, fps, bps, state);
                    } else if (descriptor != null) {
                        try {
                            descriptor.close();
                        } catch (IOException e) {
                        }
                    }
                    return true;
                }
                case 8: {
                    // Code 8 mirrors code 5 for the secondary stream. It carries no arguments and
                    // is dropped when no client is attached.
                    data.enforceInterface(DESCRIPTOR);
                    DvrClient client = ((DvrClient.ServiceCallback) this).client;
                    if (client != null) {
                        DvrClient.onSecondaryPlay(client);
                    }
                    return true;
                }
                case 9: {
                    // Code 9 carries no arguments and goes to DvrClient.onStreamsEnd only when a
                    // client is attached.
                    data.enforceInterface(DESCRIPTOR);
                    DvrClient client = ((DvrClient.ServiceCallback) this).client;
                    if (client != null) {
                        DvrClient.onStreamsEnd(client);
                    }
                    return true;
                }
                case 10:
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null when the sender wrote a null string, so the receiver
                    // must allow videoPath to be null.
                    onCaptureMjpegCompletion(data.readString());
                    return true;
                case 11:
                    data.enforceInterface(DESCRIPTOR);
                    onCaptureVideoCompletion(data.readString());
                    return true;
                case 12:
                    data.enforceInterface(DESCRIPTOR);
                    // The token is the only content of code 12, so nothing else is read.
                    onException();
                    return true;
                case 13:
                    data.enforceInterface(DESCRIPTOR);
                    onInitialized();
                    return true;
                case 14:
                    data.enforceInterface(DESCRIPTOR);
                    // Codes 14 and 15 each carry a single string, which may be null.
                    onFirmwareVersion(data.readString());
                    return true;
                case 15:
                    data.enforceInterface(DESCRIPTOR);
                    onFirmwareEdition(data.readString());
                    return true;
                case 16:
                    data.enforceInterface(DESCRIPTOR);
                    // For example, Proxy.onSettings(null) writes the token and then 0. This case
                    // reads that 0 and calls onSettings(null). A non-null object is preceded by 1
                    // and is rebuilt by DvrSettings.CREATOR from the bytes that follow.
                    if (data.readInt() != 0) {
                        settings = DvrSettings.CREATOR.createFromParcel(data);
                    } else {
                        settings = null;
                    }
                    onSettings(settings);
                    return true;
                case 17:
                    data.enforceInterface(DESCRIPTOR);
                    // Same flag scheme as code 16, but DvrStatus.CREATOR rebuilds the object.
                    if (data.readInt() != 0) {
                        status = DvrStatus.CREATOR.createFromParcel(data);
                    } else {
                        status = null;
                    }
                    onStatus(status);
                    return true;
                case 18:
                    data.enforceInterface(DESCRIPTOR);
                    // The activation id is read before recordState, matching the order Proxy
                    // writes them.
                    onDvrRecording(data.readInt(), data.readInt());
                    return true;
                case 19:
                    data.enforceInterface(DESCRIPTOR);
                    onFormatTFPrepared();
                    return true;
                case 20:
                    data.enforceInterface(DESCRIPTOR);
                    onFormatTFCompletion();
                    return true;
                case 21:
                    data.enforceInterface(DESCRIPTOR);
                    // Codes 21, 22 and 24 each carry one int, and the receiver gets it unchanged.
                    onLoadPlaybackPrepared(data.readInt());
                    return true;
                case 22:
                    data.enforceInterface(DESCRIPTOR);
                    onLoadPlaybackError(data.readInt());
                    return true;
                case 23:
                    data.enforceInterface(DESCRIPTOR);
                    // The count is read before the list because Proxy writes it first.
                    // createTypedArrayList rebuilds each MediaItem through its CREATOR and returns
                    // null for a list that was sent as null.
                    onMediaList(data.readInt(), data.createTypedArrayList(MediaItem.CREATOR));
                    return true;
                case 24:
                    data.enforceInterface(DESCRIPTOR);
                    onLoadPlaybackExit(data.readInt());
                    return true;
                // From here on the cases use the named constants, whose values continue from 25.
                // Codes 26 to 28 carry no arguments.
                case TRANSACTION_onPlaybackPlaying:
                    data.enforceInterface(DESCRIPTOR);
                    onPlaybackPlaying(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onPlaybackStarted:
                    data.enforceInterface(DESCRIPTOR);
                    onPlaybackStarted();
                    return true;
                case TRANSACTION_onPlaybackPaused:
                    data.enforceInterface(DESCRIPTOR);
                    onPlaybackPaused();
                    return true;
                case TRANSACTION_onPlaybackStopped:
                    data.enforceInterface(DESCRIPTOR);
                    onPlaybackStopped();
                    return true;
                case TRANSACTION_onDownloadFilePrepared:
                    data.enforceInterface(DESCRIPTOR);
                    // Codes 29 to 35 each carry one string, except code 32, which carries two
                    // ints.
                    onDownloadFilePrepared(data.readString());
                    return true;
                case TRANSACTION_onDownloadFileError:
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadFileError(data.readString());
                    return true;
                case TRANSACTION_onDownloadFileCompletion:
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadFileCompletion(data.readString());
                    return true;
                case TRANSACTION_onDownloadFileProgress:
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadFileProgress(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onDownloadThumbnailPrepared:
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadThumbnailPrepared(data.readString());
                    return true;
                case TRANSACTION_onDownloadThumbnailError:
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadThumbnailError(data.readString());
                    return true;
                case TRANSACTION_onDownloadThumbnailCompletion:
                    data.enforceInterface(DESCRIPTOR);
                    onDownloadThumbnailCompletion(data.readString());
                    return true;
                case TRANSACTION_onReviewPosition:
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read into locals first so the reads keep their order: int,
                    // long, flag, and then the item only when the flag is nonzero.
                    int positionSecond = data.readInt();
                    long unixTime = data.readLong();
                    if (data.readInt() != 0) {
                        // When the flag is 0, no ReviewItem bytes follow, so reading the item
                        // anyway would consume data that belongs to nothing.
                        item = ReviewItem.CREATOR.createFromParcel(data);
                    } else {
                        item = null;
                    }
                    onReviewPosition(positionSecond, unixTime, item);
                    return true;
                case TRANSACTION_onUpgradeError:
                    data.enforceInterface(DESCRIPTOR);
                    // The error code is read before the message, matching the order in
                    // Proxy.onUpgradeError.
                    onUpgradeError(data.readInt(), data.readString());
                    return true;
                case TRANSACTION_onUpgradeReady:
                    data.enforceInterface(DESCRIPTOR);
                    onUpgradeReady();
                    return true;
                case TRANSACTION_onUpgradeUpload:
                    data.enforceInterface(DESCRIPTOR);
                    // progress is read before total. Neither value is checked here.
                    onUpgradeUpload(data.readInt(), data.readInt());
                    return true;
                case TRANSACTION_onUpgradeExecute:
                    data.enforceInterface(DESCRIPTOR);
                    onUpgradeExecute();
                    return true;
                case TRANSACTION_onGSensorStatus:
                    data.enforceInterface(DESCRIPTOR);
                    // The three readFloat calls run left to right, so the values arrive as x, y,
                    // z.
                    onGSensorStatus(data.readFloat(), data.readFloat(), data.readFloat());
                    return true;
                case TRANSACTION_onCmdAny:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray reads the length and then the bytes, and returns null when
                    // the sender wrote a null array.
                    onCmdAny(data.readInt(), data.readInt(), data.createByteArray());
                    return true;
                case TRANSACTION_onBroken:
                    data.enforceInterface(DESCRIPTOR);
                    onBroken(data.readString());
                    return true;
                case TRANSACTION_onReviewHistoryBegin:
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read in the order handle, startUtc, endUtc, totalRecords.
                    // Each string may be null.
                    onReviewHistoryBegin(data.readInt(), data.readString(), data.readString(), data.readInt());
                    return true;
                case TRANSACTION_onReviewList:
                    data.enforceInterface(DESCRIPTOR);
                    // handle and the two time strings come before index and the list, the same
                    // order Proxy writes them. The list can be null.
                    onReviewList(data.readInt(), data.readString(), data.readString(), data.readInt(), data.createTypedArrayList(ReviewItem.CREATOR));
                    return true;
                default:
                    // Codes not listed here go to Binder's own handling, which returns false for
                    // codes it does not recognise. A code added on only one side is therefore
                    // reported as unhandled rather than decoded with the wrong layout.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending side. Each call is marshalled into a pooled Parcel and sent with
         * IBinder.FLAG_ONEWAY. transact returns without waiting, no reply parcel is used, and
         * the receiver's result or exception never comes back. Proxy sends no codes 4 to 9.
         */
        public static class Proxy implements IDvrServiceCallback {
            /**
             * The binder of the receiving process. Every call goes out through it, and asBinder
             * returns it unchanged.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote binder, not the Proxy, so two Proxies around the same
             * binder share the same asBinder value.
             */
            public IBinder asBinder() {
                return this.remote;
            }

            public void onCommandResult(int commandType) throws RemoteException {
                // Parcel.obtain takes a parcel from a shared pool. The finally block returns it
                // with recycle even when transact throws, and the parcel must not be used after
                // that.
                Parcel _data = Parcel.obtain();
                try {
                    // The token goes first so that the receiver's enforceInterface can check it
                    // before any argument is read.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(commandType);
                    // A false return (the receiver did not handle the code) is dropped, and the
                    // caller is not told.
                    this.remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Every method below follows the same steps: obtain a parcel, write the token, write
             * the arguments in declaration order, send the code one-way, and recycle the parcel.
             */
            public void onStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(state);
                    // transact can throw RemoteException, for example a DeadObjectException once
                    // the receiving process has died. The exception reaches the caller after the
                    // parcel has been recycled.
                    this.remote.transact(2, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onSized(int orientation, int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(orientation);
                    // state is written after orientation. The receiver depends on this order,
                    // because nothing in the parcel labels the values.
                    _data.writeInt(state);
                    this.remote.transact(3, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onCaptureMjpegCompletion(String videoPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null path is written as a null string and arrives as null.
                    _data.writeString(videoPath);
                    this.remote.transact(10, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onCaptureVideoCompletion(String videoPath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(videoPath);
                    this.remote.transact(11, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onException() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the token is written, so the receiver's case 12 reads nothing more.
                    this.remote.transact(12, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onInitialized() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(13, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onFirmwareVersion(String firmwareVersion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(firmwareVersion);
                    this.remote.transact(14, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onFirmwareEdition(String firmwareEdition) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(firmwareEdition);
                    this.remote.transact(15, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onSettings(DvrSettings settings) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes 1 followed by the object, or just 0 for null. onTransact reads the
                    // same flag to decide whether to call DvrSettings.CREATOR.
                    if (settings != null) {
                        _data.writeInt(1);
                        // A flag value of 0 writes the object as a plain value rather than as a
                        // return value.
                        settings.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(16, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onStatus(DvrStatus status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Same presence flag as onSettings, so a null status arrives as null and not
                    // as an empty object.
                    if (status != null) {
                        _data.writeInt(1);
                        status.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(17, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDvrRecording(int cameraActivationId, int recordState) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(cameraActivationId);
                    // recordState follows cameraActivationId, matching the two reads in case 18.
                    _data.writeInt(recordState);
                    this.remote.transact(18, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onFormatTFPrepared() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Codes 19 and 20 carry nothing but the token.
                    this.remote.transact(19, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onFormatTFCompletion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(20, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onLoadPlaybackPrepared(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(state);
                    this.remote.transact(21, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onLoadPlaybackError(int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    this.remote.transact(22, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onMediaList(int totalCount, List<MediaItem> list) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // totalCount is written before the list, and case 23 reads it back in that
                    // order.
                    _data.writeInt(totalCount);
                    // writeTypedList writes the size and then each element, or a null marker when
                    // the list is null. This matches createTypedArrayList on the receiver.
                    _data.writeTypedList(list);
                    this.remote.transact(23, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onLoadPlaybackExit(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(state);
                    this.remote.transact(24, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onPlaybackPlaying(int currentPositionSeconds, int totalLengthSeconds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(currentPositionSeconds);
                    _data.writeInt(totalLengthSeconds);
                    // From this method on, the code comes from a named constant rather than a
                    // literal. Either way it must equal the case label in onTransact.
                    this.remote.transact(TRANSACTION_onPlaybackPlaying, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onPlaybackStarted() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Codes 26 to 28 carry only the token.
                    this.remote.transact(TRANSACTION_onPlaybackStarted, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onPlaybackPaused() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_onPlaybackPaused, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onPlaybackStopped() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_onPlaybackStopped, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDownloadFilePrepared(String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The file name may be null and arrives as null.
                    _data.writeString(fileName);
                    this.remote.transact(TRANSACTION_onDownloadFilePrepared, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDownloadFileError(String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(errorMessage);
                    this.remote.transact(TRANSACTION_onDownloadFileError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDownloadFileCompletion(String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(fileName);
                    this.remote.transact(TRANSACTION_onDownloadFileCompletion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDownloadFileProgress(int progress, int progressMax) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(progress);
                    // progressMax is written second. The pair is not checked, so a progress value
                    // greater than progressMax is passed through unchanged.
                    _data.writeInt(progressMax);
                    this.remote.transact(TRANSACTION_onDownloadFileProgress, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDownloadThumbnailPrepared(String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The thumbnail methods use codes 33 to 35, each with one possibly null
                    // string.
                    _data.writeString(fileName);
                    this.remote.transact(TRANSACTION_onDownloadThumbnailPrepared, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDownloadThumbnailError(String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(errorMessage);
                    this.remote.transact(TRANSACTION_onDownloadThumbnailError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onDownloadThumbnailCompletion(String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(fileName);
                    this.remote.transact(TRANSACTION_onDownloadThumbnailCompletion, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onReviewPosition(int positionSecond, long unixTime, ReviewItem item) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(positionSecond);
                    // The long sits between two ints, so the receiver must read int, long, int in
                    // that order.
                    _data.writeLong(unixTime);
                    if (item != null) {
                        _data.writeInt(1);
                        // The item's own fields follow the flag 1. When the flag is 0, nothing
                        // follows it.
                        item.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_onReviewPosition, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onUpgradeError(int errorCode, String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    // The message follows the error code and may be null.
                    _data.writeString(errorMessage);
                    this.remote.transact(TRANSACTION_onUpgradeError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onUpgradeReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_onUpgradeReady, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onUpgradeUpload(int progress, int total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(progress);
                    // The two ints are sent in the order progress, total.
                    _data.writeInt(total);
                    this.remote.transact(TRANSACTION_onUpgradeUpload, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onUpgradeExecute() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(TRANSACTION_onUpgradeExecute, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onGSensorStatus(float sensorX, float sensorY, float sensorZ) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeFloat(sensorX);
                    _data.writeFloat(sensorY);
                    // The floats are written in x, y, z order, matching the three reads in case
                    // 41.
                    _data.writeFloat(sensorZ);
                    this.remote.transact(TRANSACTION_onGSensorStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onCmdAny(int cmd, int subCmd, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(cmd);
                    _data.writeInt(subCmd);
                    // writeByteArray writes the length and then the bytes, or a null marker for a
                    // null array.
                    _data.writeByteArray(data);
                    this.remote.transact(TRANSACTION_onCmdAny, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onBroken(String broken) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // One string, possibly null, under code 43.
                    _data.writeString(broken);
                    this.remote.transact(TRANSACTION_onBroken, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onReviewHistoryBegin(int handle, String startUtc, String endUtc, int totalRecords) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(handle);
                    _data.writeString(startUtc);
                    _data.writeString(endUtc);
                    // totalRecords is written last, after the two time strings.
                    _data.writeInt(totalRecords);
                    this.remote.transact(TRANSACTION_onReviewHistoryBegin, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onReviewList(int handle, String startUtc, String endUtc, int index, List<ReviewItem> files) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(handle);
                    _data.writeString(startUtc);
                    _data.writeString(endUtc);
                    _data.writeInt(index);
                    // The list goes last, after index. The receiver rebuilds it with
                    // ReviewItem.CREATOR.
                    _data.writeTypedList(files);
                    this.remote.transact(TRANSACTION_onReviewList, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation. Every callback returns at once and drops its arguments, so a
     * subclass overrides only the events it needs.
     */
    public static class Default implements IDvrServiceCallback {
        /**
         * The list and count are ignored, including a null list.
         */
        public void onMediaList(int totalCount, List<MediaItem> list) {
        }

        public void onReviewList(int handle, String startUtc, String endUtc, int index, List<ReviewItem> list) {
        }

        public void onStatus(DvrStatus status) {
        }

        public void onSettings(DvrSettings settings) {
        }

        /**
         * asBinder returns null, so a bare Default has no binder to hand to another process.
         */
        public IBinder asBinder() {
            return null;
        }

        public void onStateChanged(int state) {
        }

        public void onCommandResult(int commandType) {
        }

        /**
         * The position, time and item are all dropped, and a null item is accepted.
         */
        public void onReviewPosition(int positionSecond, long unixTime, ReviewItem item) {
        }

        public void onBroken(String broken) {
        }

        public void onCaptureMjpegCompletion(String videoPath) {
        }

        public void onCaptureVideoCompletion(String videoPath) {
        }

        /**
         * The command, subcommand and bytes are ignored, and a null array is accepted.
         */
        public void onCmdAny(int cmd, int subCmd, byte[] data) {
        }

        public void onDownloadFileCompletion(String fileName) {
        }

        public void onDownloadFileError(String errorMessage) {
        }

        public void onDownloadFilePrepared(String fileName) {
        }

        public void onDownloadFileProgress(int progress, int progressMax) {
        }

        public void onDownloadThumbnailCompletion(String fileName) {
        }

        public void onDownloadThumbnailError(String errorMessage) {
        }

        public void onDownloadThumbnailPrepared(String fileName) {
        }

        /**
         * The recording state is dropped without any effect.
         */
        public void onDvrRecording(int cameraActivationId, int recordState) {
        }

        public void onException() {
        }

        public void onFirmwareEdition(String firmwareEdition) {
        }

        public void onFirmwareVersion(String firmwareVersion) {
        }

        public void onFormatTFCompletion() {
        }

        public void onFormatTFPrepared() {
        }

        /**
         * The sensor values are ignored.
         */
        public void onGSensorStatus(float sensorX, float sensorY, float sensorZ) {
        }

        public void onInitialized() {
        }

        public void onLoadPlaybackError(int errorCode) {
        }

        public void onLoadPlaybackExit(int state) {
        }

        public void onLoadPlaybackPrepared(int state) {
        }

        public void onPlaybackPaused() {
        }

        public void onPlaybackPlaying(int currentPositionSeconds, int totalLengthSeconds) {
        }

        public void onPlaybackStarted() {
        }

        public void onPlaybackStopped() {
        }

        /**
         * The handle and time range are dropped, so a matching onReviewList that follows has
         * nothing to relate to.
         */
        public void onReviewHistoryBegin(int handle, String startUtc, String endUtc, int totalRecords) {
        }

        public void onSized(int orientation, int state) {
        }

        public void onUpgradeError(int errorCode, String errorMessage) {
        }

        public void onUpgradeExecute() {
        }

        public void onUpgradeReady() {
        }

        /**
         * Upgrade progress is ignored, like every other event in Default.
         */
        public void onUpgradeUpload(int progress, int total) {
        }
    }
}
