/*
 * Defines a Binder contract for querying and controlling a DVR service per channel, together with
 * the two halves that carry each call between processes. A client holding a Proxy writes the
 * interface token and then every argument into a Parcel, sends it with a fixed transaction code,
 * and reads back the exception header and any result. On the service side, Stub.onTransact checks
 * the token, reads the arguments in the same order, calls the matching abstract method that a
 * subclass supplies, and writes the reply. Several codes have no interface method and are served
 * inside onTransact from DvrService sessions and devices, which requires the running Stub to be a
 * DvrService.DvrServiceBinder. Default answers every call with null, false, 0 or nothing.
 */
package com.zallalor.binddvr;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

import dvr.core.device.DvrDevice;

import com.zallalor.coredvr.DvrConfig;
import com.zallalor.coredvr.DvrSettings;
import com.zallalor.coredvr.DvrStatus;
import com.zallalor.dvr.service.DvrService;

/**
 * Every method except execute takes the channel int as its first argument, and Proxy writes it
 * first; every method declares RemoteException because a Proxy call can fail in transport.
 */
public interface IDvrService extends IInterface {

    /**
     * Sent with code 24 and the channel alone. writeString and readString both carry null, so a
     * null label from the service reaches the caller as null.
     */
    String getLabel(int channel) throws RemoteException;

    /**
     * The boolean result crosses the process boundary as an int, 1 or 0, and is turned back into
     * true for any non-zero value.
     */
    boolean isActive(int channel, int deviceType) throws RemoteException;

    /**
     * Three ints are followed by a length-prefixed byte array. A null array is written with length
     * -1 and arrives at the service as null, not as an empty array.
     */
    void writeData(int channel, int deviceType, int dataType, byte[] data) throws RemoteException;

    /**
     * The Surface is optional on the wire. It is preceded by a presence marker, so passing null
     * reaches the service's attachSurface as null rather than failing to parcel.
     */
    boolean attachSurface(int channel, int type, Surface surface) throws RemoteException;

    /**
     * width and height are the size of the frames the callback is to share.
     */
    void registerShareSrcCallback(int channel, int width, int height, IShareSrcCallback callback) throws RemoteException;

    /**
     * Uses the same layout as registerShareSrcCallback: channel, width, height, then the
     * callback's binder. Only the transaction code and the callback type differ.
     */
    void registerShareYuvCallback(int channel, int width, int height, IShareYUVCallback callback) throws RemoteException;

    boolean isRecording(int channel) throws RemoteException;

    String getPath(int channel) throws RemoteException;

    String getInfo(int channel) throws RemoteException;

    /**
     * The key string is written between the channel and the value, and both sides must keep that
     * order for the value int to be read correctly.
     */
    boolean setOption(int channel, String key, int value) throws RemoteException;

    void unregisterShareSrcCallback(int channel, IShareSrcCallback callback) throws RemoteException;

    void unregisterShareYuvCallback(int channel, IShareYUVCallback callback) throws RemoteException;

    /**
     * This is the only call without a channel. Both the request and the result are Bundles, each
     * behind a presence marker, so either one may be null.
     */
    Bundle execute(Bundle bundle) throws RemoteException;

    /**
     * The int the service returns is copied into the reply and read back unchanged. Its meaning
     * rests entirely with the implementation.
     */
    int registerCallback(int channel, IDvrServiceCallback callback) throws RemoteException;

    DvrConfig getConfig(int channel) throws RemoteException;

    DvrStatus getStatus(int channel) throws RemoteException;

    /**
     * The byte array sits sixth, between the int count and the int label. The Stub reads five
     * ints, then the array, then the label.
     */
    void startRecording(int channel, int mode, int pre, int post, int count, byte[] data, int label) throws RemoteException;

    boolean hasPermission(int channel, String permission) throws RemoteException;

    int getMode(int channel) throws RemoteException;

    int getCount(int channel) throws RemoteException;

    DvrSettings getSettings(int channel) throws RemoteException;

    /**
     * The flag crosses as 1 or 0. The Stub decodes any non-zero int as true.
     */
    void setEnabled(int channel, boolean enabled) throws RemoteException;

    String resolveName(int channel, String token) throws RemoteException;

    /**
     * The Bundle travels behind a presence marker after the channel, the same layout that execute
     * uses.
     */
    void applySettings(int channel, Bundle args) throws RemoteException;

    String getTitle(int channel) throws RemoteException;

    void unregisterCallback(int channel, IDvrServiceCallback callback) throws RemoteException;

    /**
     * Does nothing for every method: getters return null, false or 0, void methods return at once,
     * and no Parcel or Binder is involved.
     */
    public static class Default implements IDvrService {
        @Override
        public String getLabel(int channel) {
            return null;
        }

        @Override
        public boolean isActive(int channel, int deviceType) {
            return false;
        }

        @Override
        public void writeData(int channel, int deviceType, int dataType, byte[] data) {

        }

        @Override
        public boolean attachSurface(int channel, int type, Surface surface) {
            return false;
        }

        @Override
        public void registerShareSrcCallback(int channel, int width, int height, IShareSrcCallback callback) {

        }

        @Override
        public void registerShareYuvCallback(int channel, int width, int height, IShareYUVCallback callback) {

        }

        @Override
        public boolean isRecording(int channel) {
            return false;
        }

        @Override
        public String getPath(int channel) {
            return null;
        }

        @Override
        public String getInfo(int channel) {
            return null;
        }

        @Override
        public boolean setOption(int channel, String key, int value) {
            return false;
        }

        @Override
        public void unregisterShareSrcCallback(int channel, IShareSrcCallback callback) {

        }

        @Override
        public void unregisterShareYuvCallback(int channel, IShareYUVCallback callback) {

        }

        @Override
        public Bundle execute(Bundle input) {
            return null;
        }

        /**
         * Returns null, so a Default instance has no binder to hand to another process.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }

        /**
         * Answers 0 without registering the callback anywhere.
         */
        @Override
        public int registerCallback(int channel, IDvrServiceCallback callback) {
            return 0;
        }

        @Override
        public DvrConfig getConfig(int channel) {
            return null;
        }

        @Override
        public DvrStatus getStatus(int channel) {
            return null;
        }

        @Override
        public void startRecording(int channel, int mode, int pre, int post, int count, byte[] data, int label) {

        }

        @Override
        public boolean hasPermission(int channel, String permission) {
            return false;
        }

        @Override
        public int getMode(int channel) {
            return 0;
        }

        @Override
        public int getCount(int channel) {
            return 0;
        }

        @Override
        public DvrSettings getSettings(int channel) {
            return null;
        }

        @Override
        public void setEnabled(int channel, boolean enabled) {

        }

        @Override
        public String resolveName(int channel, String token) {
            return null;
        }

        @Override
        public void applySettings(int channel, Bundle args) {

        }

        @Override
        public String getTitle(int channel) {
            return null;
        }

        @Override
        public void unregisterCallback(int channel, IDvrServiceCallback callback) {

        }
    }

    /**
     * Server side of the IDvrService Binder protocol. Each request starts with the interface
     * token, then the arguments in the exact order the matching Proxy method writes them; each
     * reply starts with the no-exception header, then the result. Changing the order or type of
     * any field on one side without the other desynchronises every later read in that Parcel.
     */
    public static abstract class Stub extends Binder implements IDvrService {
        /**
         * Must equal the token Proxy writes and the string answered for the descriptor query;
         * clients and server built with different values fail enforceInterface on every call.
         */
        private static final String DESCRIPTOR = "com.zallalor.binddvr.IDvrService";
        /**
         * These numbers are the wire protocol: Proxy passes them to transact, and a peer built with
         * another numbering routes calls to the wrong case.
         */
        static final int TRANSACTION_applySettings = 26;
        static final int TRANSACTION_attachSurface = 13;
        /**
         * The codes for detachAllClients, detachSurface, getClientCount, isEnabled, startClient,
         * stopClient and stopRecording name operations that IDvrService does not declare.
         * onTransact serves them inline, and code 5 is handled there as a literal with no named
         * constant.
         */
        static final int TRANSACTION_detachAllClients = 18;
        static final int TRANSACTION_detachSurface = 15;
        static final int TRANSACTION_execute = 1;
        static final int TRANSACTION_getClientCount = 16;
        static final int TRANSACTION_getConfig = 6;
        static final int TRANSACTION_getCount = 11;
        static final int TRANSACTION_getInfo = 9;
        static final int TRANSACTION_getLabel = 24;
        static final int TRANSACTION_getMode = 12;
        static final int TRANSACTION_getPath = 23;
        static final int TRANSACTION_getSettings = 7;
        static final int TRANSACTION_getStatus = 8;
        static final int TRANSACTION_getTitle = 34;
        static final int TRANSACTION_hasPermission = 21;
        static final int TRANSACTION_isActive = 14;
        static final int TRANSACTION_isEnabled = 4;
        static final int TRANSACTION_isRecording = 32;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_registerShareSrcCallback = 27;
        static final int TRANSACTION_registerShareYuvCallback = 29;
        static final int TRANSACTION_resolveName = 10;
        static final int TRANSACTION_setEnabled = 33;
        static final int TRANSACTION_setOption = 22;
        static final int TRANSACTION_startClient = 17;
        static final int TRANSACTION_startRecording = 31;
        static final int TRANSACTION_stopClient = 20;
        static final int TRANSACTION_stopRecording = 19;
        static final int TRANSACTION_unregisterCallback = 3;
        static final int TRANSACTION_unregisterShareSrcCallback = 28;
        static final int TRANSACTION_unregisterShareYuvCallback = 30;
        static final int TRANSACTION_writeData = 25;

        /**
         * attachInterface ties this object to DESCRIPTOR, so a same-process lookup of that
         * descriptor on this binder finds the local object instead of needing a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * On the service side the Stub is its own binder, so the object itself is what gets sent
         * to clients.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case follows the same order: enforce the token, read the arguments in Proxy's
         * order, call the method or act inline, write the no-exception header, write any result,
         * and return true to mark the code as handled.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query and carries no token, so
            // it is answered in the else branch before any enforceInterface.
            if (code != INTERFACE_TRANSACTION) {
                // _result is shared only by the attachSurface, isActive and detachSurface cases.
                // It is 0 on every entry and only ever raised to 1, so those replies are 0 unless
                // the case succeeds.
                int _result = 0;
                switch (code) {
                    case TRANSACTION_execute:
                        // enforceInterface reads the token Proxy wrote first and throws
                        // SecurityException if it differs from DESCRIPTOR. It must run before any
                        // argument read because the token comes first in the Parcel.
                        data.enforceInterface(DESCRIPTOR);
                        // The leading int is a presence marker: 0 gives a null Bundle, and any
                        // other value means a Bundle follows for Bundle.CREATOR to build. For
                        // example, Proxy.execute(null) writes only 0, so execute(null) runs here.
                        Bundle _result_execute = execute(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        // Same presence-marker layout as the request: 1 followed by the object, or
                        // 0 alone for null. Proxy reads the marker before deciding whether to
                        // unparcel.
                        if (_result_execute != null) {
                            reply.writeInt(1);
                            // The object is written into the reply as a return value, whereas
                            // Proxy writes arguments with flag 0.
                            _result_execute.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_registerCallback:
                        data.enforceInterface(DESCRIPTOR);
                        // Channel is read before the binder because Proxy writes them in that
                        // order.
                        int _result_registerCallback = registerCallback(data.readInt(), IDvrServiceCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        reply.writeInt(_result_registerCallback);
                        return true;
                    case TRANSACTION_unregisterCallback:
                        data.enforceInterface(DESCRIPTOR);
                        // Uses the same channel-then-binder layout as registration. The reply
                        // carries only the header, and Proxy.unregisterCallback reads no result.
                        unregisterCallback(data.readInt(), IDvrServiceCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_isEnabled: {
                        data.enforceInterface(DESCRIPTOR);
                        // The cast holds only when the running Stub is a
                        // DvrService.DvrServiceBinder; any other subclass throws
                        // ClassCastException on this code. The single int read is the channel
                        // passed to getDevice.
                        DvrDevice device = DvrService.getDevice(((DvrService.DvrServiceBinder) this).service, data.readInt());
                        // The nested conditional gives 0 when no device exists and otherwise 1 or
                        // 0 from isEnabled. A caller therefore gets 0 both for a disabled device
                        // and for a channel without one.
                        int enabled = device != null ? device.isEnabled() ? 1 : 0 : 0;
                        reply.writeNoException();
                        reply.writeInt(enabled);
                        return true;
                    }
                    case 5: {
                        data.enforceInterface(DESCRIPTOR);
                        DvrDevice device = DvrService.getDevice(((DvrService.DvrServiceBinder) this).service, data.readInt());
                        // As in the isEnabled case, a missing device replies 0, which the caller
                        // cannot tell apart from a device whose getState returns 0.
                        int state = device != null ? device.getState() : 0;
                        reply.writeNoException();
                        reply.writeInt(state);
                        return true;
                    }
                    case TRANSACTION_getConfig:
                        data.enforceInterface(DESCRIPTOR);
                        // getConfig, getSettings and getStatus use the same reply layout as
                        // execute: 1 followed by the object, or 0 alone. Proxy rebuilds each one
                        // with its own type's CREATOR.
                        DvrConfig config = getConfig(data.readInt());
                        reply.writeNoException();
                        if (config != null) {
                            reply.writeInt(1);
                            config.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_getSettings:
                        data.enforceInterface(DESCRIPTOR);
                        DvrSettings settings = getSettings(data.readInt());
                        reply.writeNoException();
                        if (settings != null) {
                            reply.writeInt(1);
                            settings.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_getStatus:
                        data.enforceInterface(DESCRIPTOR);
                        DvrStatus status = getStatus(data.readInt());
                        reply.writeNoException();
                        if (status != null) {
                            reply.writeInt(1);
                            status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    case TRANSACTION_getInfo:
                        data.enforceInterface(DESCRIPTOR);
                        // writeString also encodes null, so a null from getInfo reaches
                        // Proxy.getInfo as null. getPath, getLabel and getTitle below behave the
                        // same way.
                        String _result_getInfo = getInfo(data.readInt());
                        reply.writeNoException();
                        reply.writeString(_result_getInfo);
                        return true;
                    case TRANSACTION_resolveName:
                        data.enforceInterface(DESCRIPTOR);
                        // The channel is read before the token string, matching the order in which
                        // Proxy.resolveName writes them.
                        String _result_resolveName = resolveName(data.readInt(), data.readString());
                        reply.writeNoException();
                        reply.writeString(_result_resolveName);
                        return true;
                    case TRANSACTION_getCount:
                        data.enforceInterface(DESCRIPTOR);
                        // The int result is passed through unchanged. getMode below uses the same
                        // int-in, int-out layout.
                        int _result_getCount = getCount(data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result_getCount);
                        return true;
                    case TRANSACTION_getMode:
                        data.enforceInterface(DESCRIPTOR);
                        int _result_getMode = getMode(data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result_getMode);
                        return true;
                    case TRANSACTION_attachSurface:
                        data.enforceInterface(DESCRIPTOR);
                        // Reads the channel, the type, then the Surface presence marker. A 0
                        // marker calls attachSurface with a null surface, and the reply is written
                        // only after the call returns.
                        boolean attachSurface = attachSurface(data.readInt(), data.readInt(), data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        // _result starts at 0 and is set to 1 only on success, so the reply is the
                        // int form of the boolean that Proxy turns back into true or false.
                        if (attachSurface) {
                            _result = 1;
                        }
                        reply.writeInt(_result);
                        return true;
                    case TRANSACTION_isActive:
                        data.enforceInterface(DESCRIPTOR);
                        // The two ints are read left to right as channel then deviceType, matching
                        // the order Proxy writes them.
                        if (isActive(data.readInt(), data.readInt())) {
                            _result = 1;
                        }
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    case TRANSACTION_detachSurface: {
                        data.enforceInterface(DESCRIPTOR);
                        // This code has no interface method. It reads the channel and acts on the
                        // DvrService session directly, using the same DvrServiceBinder cast as the
                        // isEnabled case.
                        DvrService.DvrSession session = ((DvrService.DvrServiceBinder) this).service.getSession(data.readInt());
                        if (session != null) {
                            // drops every client key registered by the calling process
                            String base = Binder.getCallingPid() + "_";
                            // Removal goes through the iterator itself, so entries can be dropped
                            // while the loop is still walking clientKeys.
                            for (java.util.Iterator<String> it = session.clientKeys.iterator(); it.hasNext(); ) {
                                String clientKey = it.next();
                                // The prefix includes the underscore so one pid cannot match
                                // another that merely starts with the same digits. For example,
                                // pid 4321 gives "4321_", which matches "4321_2" but not
                                // "43210_2".
                                if (clientKey.startsWith(base)) {
                                    it.remove();
                                    // Each removed key is also unbound from the session's device.
                                    // The device is given the key's String hashCode, not the key
                                    // string.
                                    session.device.unbindSurface(clientKey.hashCode());
                                }
                            }
                            // The reply is 1 whenever the session exists, even if none of its keys
                            // belonged to the caller. It is 0 only when getSession returned null.
                            _result = 1;
                        }
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    }
                    case TRANSACTION_getClientCount: {
                        data.enforceInterface(DESCRIPTOR);
                        int count = 0;
                        // Counting uses the same pid-plus-underscore prefix as detachSurface, so
                        // the reply is the number of keys the calling process holds on that
                        // channel. A missing session replies 0.
                        DvrService.DvrSession session = ((DvrService.DvrServiceBinder) this).service.getSession(data.readInt());
                        if (session != null) {
                            String prefix = Binder.getCallingPid() + "_";
                            for (String key : session.clientKeys) {
                                if (key.startsWith(prefix)) {
                                    count++;
                                }
                            }
                        }
                        reply.writeNoException();
                        reply.writeInt(count);
                        return true;
                    }
                    case TRANSACTION_startClient:
                        data.enforceInterface(DESCRIPTOR);
                        data.readInt();
                        data.readInt();
                        data.readInt();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_stopClient:
                        data.enforceInterface(DESCRIPTOR);
                        data.readInt();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_detachAllClients:
                        data.enforceInterface(DESCRIPTOR);
                        data.readInt();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_stopRecording:
                        data.enforceInterface(DESCRIPTOR);
                        data.readInt();
                        data.readInt();
                        data.readInt();
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_hasPermission:
                        data.enforceInterface(DESCRIPTOR);
                        // The boolean is reduced to 1 or 0, which Proxy.hasPermission reads back
                        // with a non-zero test.
                        int _result_hasPermission = hasPermission(data.readInt(), data.readString()) ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(_result_hasPermission);
                        return true;
                    case TRANSACTION_setOption:
                        data.enforceInterface(DESCRIPTOR);
                        // Arguments are read as channel, key, value. Putting the string and the
                        // second int in a different order on either side would misread the Parcel.
                        int _result_setOption = setOption(data.readInt(), data.readString(), data.readInt()) ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(_result_setOption);
                        return true;
                    case TRANSACTION_getPath:
                        data.enforceInterface(DESCRIPTOR);
                        String _result_getPath = getPath(data.readInt());
                        reply.writeNoException();
                        reply.writeString(_result_getPath);
                        return true;
                    case TRANSACTION_getLabel:
                        data.enforceInterface(DESCRIPTOR);
                        String _result_getLabel = getLabel(data.readInt());
                        reply.writeNoException();
                        reply.writeString(_result_getLabel);
                        return true;
                    case TRANSACTION_writeData:
                        data.enforceInterface(DESCRIPTOR);
                        // createByteArray reads a length and then that many bytes. The -1 length
                        // that writeByteArray uses for null yields null here.
                        writeData(data.readInt(), data.readInt(), data.readInt(), data.createByteArray());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_applySettings:
                        data.enforceInterface(DESCRIPTOR);
                        // A marker then a Bundle, as in execute. Proxy.applySettings always writes
                        // marker 1, so the null branch is only reached by clients that write 0.
                        applySettings(data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_registerShareSrcCallback:
                        data.enforceInterface(DESCRIPTOR);
                        // Four values arrive in order: channel, width, height, then the callback
                        // binder. For example, a 1280 by 720 request is read correctly only
                        // because Proxy writes width before height.
                        registerShareSrcCallback(data.readInt(), data.readInt(), data.readInt(), IShareSrcCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_unregisterShareSrcCallback:
                        data.enforceInterface(DESCRIPTOR);
                        // Only the channel and the binder are sent, with no frame size. The YUV
                        // variant below has the same layout.
                        unregisterShareSrcCallback(data.readInt(), IShareSrcCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_registerShareYuvCallback:
                        data.enforceInterface(DESCRIPTOR);
                        registerShareYuvCallback(data.readInt(), data.readInt(), data.readInt(), IShareYUVCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_unregisterShareYuvCallback:
                        data.enforceInterface(DESCRIPTOR);
                        unregisterShareYuvCallback(data.readInt(), IShareYUVCallback.Stub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_startRecording:
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so the reads follow Proxy's
                        // order exactly: five ints, the length-prefixed array, then label.
                        startRecording(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.createByteArray(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_isRecording:
                        data.enforceInterface(DESCRIPTOR);
                        // The result is flattened to 1 or 0 and read back with a non-zero test.
                        int _result_isRecording = isRecording(data.readInt()) ? 1 : 0;
                        reply.writeNoException();
                        reply.writeInt(_result_isRecording);
                        return true;
                    case TRANSACTION_setEnabled:
                        data.enforceInterface(DESCRIPTOR);
                        // Any non-zero int decodes as true, not only 1.
                        setEnabled(data.readInt(), data.readInt() != 0);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getTitle:
                        data.enforceInterface(DESCRIPTOR);
                        String _result_getTitle = getTitle(data.readInt());
                        reply.writeNoException();
                        reply.writeString(_result_getTitle);
                        return true;
                    // Codes outside 1 to 34 fall through to Binder.onTransact, which serves the
                    // framework's own codes and returns false for any other.
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                // The descriptor query is answered with DESCRIPTOR alone, with no exception header
                // and no token check.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Turns each interface call into one synchronous transact on remote. Every method obtains
         * two Parcels, writes the token and arguments, sends its code, reads the header and
         * result, and recycles both Parcels.
         */
        public static class Proxy implements IDvrService {
            /**
             * Whatever binder is stored here when a method runs receives that call. The field is
             * public and not final, so it can be replaced after construction.
             */
            public IBinder remote;

            /**
             * The binder is stored as given. Whether it speaks this interface is checked only on
             * the far side, by enforceInterface on each call.
             */
            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the remote binder, so passing this Proxy into another Binder call sends the
             * service's binder rather than a new object.
             */
            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Bundle execute(Bundle input) throws RemoteException {
                // Parcel.obtain takes Parcels from a shared pool, which is why every method must
                // recycle both Parcels before returning.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because every Stub case calls enforceInterface before
                    // reading any argument.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (input != null) {
                        _data.writeInt(1);
                        // Arguments are written with flag 0, whereas the Stub writes results with
                        // PARCELABLE_WRITE_RETURN_VALUE.
                        input.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make this a two-way call: the thread blocks until the service has
                    // filled _reply.
                    this.remote.transact(TRANSACTION_execute, _data, _reply, 0);
                    // readException consumes the header the Stub wrote with writeNoException, or
                    // rethrows an exception the service reported, so a result is read only after a
                    // clean header.
                    _reply.readException();
                    // The result is read inside try, before finally recycles _reply. A value read
                    // after recycling could come from a reused Parcel.
                    return _reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerCallback(int channel, IDvrServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    // A null callback is still written as a null binder rather than skipped, so
                    // the Stub finds a binder slot after the channel either way.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(int channel, IDvrServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public DvrConfig getConfig(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getConfig, _data, _reply, 0);
                    _reply.readException();
                    // The marker is read first. 0 returns null without unparcelling; otherwise
                    // DvrConfig.CREATOR rebuilds the object from the rest of the reply.
                    return _reply.readInt() != 0 ? DvrConfig.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public DvrStatus getStatus(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? DvrStatus.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public DvrSettings getSettings(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getSettings, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? DvrSettings.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void applySettings(int channel, Bundle args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    // Marker 1 is written unconditionally and args.writeToParcel is called without
                    // a check, so args must be non-null here.
                    _data.writeInt(1);
                    args.writeToParcel(_data, 0);
                    this.remote.transact(TRANSACTION_applySettings, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getInfo(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getInfo, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String resolveName(int channel, String token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeString(token);
                    this.remote.transact(TRANSACTION_resolveName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setEnabled(int channel, boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    // The boolean travels as 1 or 0. The Stub treats any non-zero value as true.
                    _data.writeInt(enabled ? 1 : 0);
                    this.remote.transact(TRANSACTION_setEnabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCount(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getCount, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getMode(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isActive(int channel, int deviceType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    boolean _result = false;
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(deviceType);
                    this.remote.transact(TRANSACTION_isActive, _data, _reply, 0);
                    _reply.readException();
                    // _result starts false and becomes true for any non-zero reply int, the
                    // inverse of the Stub's 1-or-0 encoding.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean attachSurface(int channel, int type, Surface surface) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(type);
                    // The Surface follows a presence marker: 1 and then the parcelled Surface, or
                    // a lone 0 for null, matching the Stub's read.
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    this.remote.transact(TRANSACTION_attachSurface, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean hasPermission(int channel, String permission) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    // The permission string comes after the channel, the order in which the Stub
                    // reads them.
                    _data.writeString(permission);
                    this.remote.transact(TRANSACTION_hasPermission, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean setOption(int channel, String key, int value) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    // Writes channel, key, then value, the exact order the Stub's setOption case
                    // reads.
                    _data.writeString(key);
                    _data.writeInt(value);
                    this.remote.transact(TRANSACTION_setOption, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPath(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getPath, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getLabel(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getLabel, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void writeData(int channel, int deviceType, int dataType, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(deviceType);
                    _data.writeInt(dataType);
                    // writeByteArray writes the length before the bytes, or -1 for a null array,
                    // which the Stub's createByteArray turns back into null.
                    _data.writeByteArray(data);
                    this.remote.transact(TRANSACTION_writeData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerShareSrcCallback(int channel, int width, int height, IShareSrcCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    // Width is written before height. Swapping these two lines would pass the
                    // dimensions transposed without any error.
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerShareSrcCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterShareSrcCallback(int channel, IShareSrcCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterShareSrcCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerShareYuvCallback(int channel, int width, int height, IShareYUVCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_registerShareYuvCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterShareYuvCallback(int channel, IShareYUVCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.remote.transact(TRANSACTION_unregisterShareYuvCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startRecording(int channel, int mode, int pre, int post, int count, byte[] data, int label) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(mode);
                    _data.writeInt(pre);
                    _data.writeInt(post);
                    _data.writeInt(count);
                    // The array is written sixth, between count and label. Moving it would shift
                    // the Stub's reads of the array and the label.
                    _data.writeByteArray(data);
                    _data.writeInt(label);
                    this.remote.transact(TRANSACTION_startRecording, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRecording(int channel) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_isRecording, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero reply int becomes true, and the Stub only ever writes 1 or 0.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getTitle(int channel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(channel);
                    this.remote.transact(TRANSACTION_getTitle, _data, _reply, 0);
                    _reply.readException();
                    // A null title written by the Stub with writeString comes back here as null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
