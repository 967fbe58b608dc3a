/*
 * A hand-written AIDL-style binder interface. Stub runs in the receiving process: onTransact
 * checks the interface token, unpacks each transaction's arguments and calls the matching abstract
 * method. Stub.Proxy2 runs in the sending process: it writes the token, then the arguments, and
 * makes a synchronous transact. Both sides must agree on the transaction codes and on the order of
 * arguments. A nullable Uri or Bundle is encoded as an int flag, 1 or 0, followed by the object
 * only when the flag is 1.
 */
package com.galmetix.media.tv;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import tvinfo.TvTrackInfo;

/**
 * Binder callback through which a TV input session reports back to the manager service
 * ("com.galmetix.media.tv.ITvInputSessionCallback"). The manager forwards each call to the
 * session's client with the client's sequence number.
 */
public interface ServerSession extends IInterface {
    /**
     * Proxy2 writes this as the interface token and onTransact enforces it. It is also the reply
     * to INTERFACE_TRANSACTION, and it is the key for local-interface lookups.
     */
    String DESCRIPTOR = "com.galmetix.media.tv.ITvInputSessionCallback";

    /** Reason passed to onVideoUnavailable while a tune is in progress. */
    int VIDEO_UNAVAILABLE_REASON_TUNING = 1;
    /** Time-shift status codes passed to onTimeShiftStatusChanged. */
    int TIME_SHIFT_STATUS_UNAVAILABLE = 2;
    int TIME_SHIFT_STATUS_AVAILABLE = 3;
    /** Session event sent while a recording writes data. */
    String EVENT_RECORDING_PROGRESS = "recording_progress";

    void onSessionCreated(TvInputSession session, IBinder hardwareSessionToken) throws RemoteException;

    void onSessionEvent(String eventType, Bundle eventArgs) throws RemoteException;

    void onChannelRetuned(Uri channelUri) throws RemoteException;

    void onTracksChanged(List<TvTrackInfo> tracks) throws RemoteException;

    void onTrackSelected(int type, String trackId) throws RemoteException;

    void onVideoAvailable() throws RemoteException;

    void onVideoUnavailable(int reason) throws RemoteException;

    void onContentAllowed() throws RemoteException;

    void onContentBlocked(String rating) throws RemoteException;

    void onTimeShiftStatusChanged(int status) throws RemoteException;

    void onTimeShiftStartPositionChanged(long timeMs) throws RemoteException;

    void onTimeShiftCurrentPositionChanged(long timeMs) throws RemoteException;

    void onTuned(Uri channelUri) throws RemoteException;

    void onRecordingStopped(Uri recordedProgramUri) throws RemoteException;

    void onError(int error) throws RemoteException;

    /**
     * Subclasses implement the callback methods. Incoming transactions arrive on a binder thread
     * and are turned into direct calls of those methods.
     */
    abstract class Stub extends Binder implements ServerSession {
        /**
         * The codes are contiguous from 1 to 15, and onTransact's range check uses the first and
         * the last. A new method needs a new code, and the range check must end at the new last
         * code.
         */
        static final int TRANSACTION_onSessionCreated = 1;
        static final int TRANSACTION_onSessionEvent = 2;
        static final int TRANSACTION_onChannelRetuned = 3;
        static final int TRANSACTION_onTracksChanged = 4;
        static final int TRANSACTION_onTrackSelected = 5;
        static final int TRANSACTION_onVideoAvailable = 6;
        static final int TRANSACTION_onVideoUnavailable = 7;
        static final int TRANSACTION_onContentAllowed = 8;
        static final int TRANSACTION_onContentBlocked = 9;
        static final int TRANSACTION_onTimeShiftStatusChanged = 10;
        static final int TRANSACTION_onTimeShiftStartPositionChanged = 11;
        static final int TRANSACTION_onTimeShiftCurrentPositionChanged = 12;
        static final int TRANSACTION_onTuned = 13;
        static final int TRANSACTION_onRecordingStopped = 14;
        static final int TRANSACTION_onError = 15;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it directly, so same-process calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static Uri readUri(Parcel data) {
            // Mirrors Proxy2.writeUri: a 0 flag means null and nothing more is read; a 1 flag is
            // followed by the Uri.
            return data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The interface-descriptor query is answered before enforceInterface, because such a
            // request carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 15 go to Binder's default handling. For example, code 16 is not
            // treated as onError.
            if (code < TRANSACTION_onSessionCreated || code > TRANSACTION_onError) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws when the token that Proxy2.begin wrote does not match, so no argument is read
            // from a foreign parcel.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onSessionCreated: {
                    // The session binder is read first and the hardware token second, the same
                    // order Proxy2.onSessionCreated writes them.
                    IBinder sessionBinder = data.readStrongBinder();
                    TvInputSession session = null;
                    if (sessionBinder != null) {
                        // In the same process the real session object is returned; across
                        // processes the binder is wrapped in a proxy that parcels calls.
                        IInterface iin = sessionBinder.queryLocalInterface("com.galmetix.media.tv.ITvInputSession");
                        session = iin instanceof TvInputSession ? (TvInputSession) iin
                                : new TvInputSession.TvInputSessionStub.TvInputSessionProxy(sessionBinder);
                    }
                    onSessionCreated(session, data.readStrongBinder());
                    break;
                }
                case TRANSACTION_onSessionEvent: {
                    String eventType = data.readString();
                    // The flag comes after the event type; with flag 0 the handler receives a null
                    // Bundle.
                    Bundle args = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    onSessionEvent(eventType, args);
                    break;
                }
                case TRANSACTION_onChannelRetuned:
                    onChannelRetuned(readUri(data));
                    break;
                case TRANSACTION_onTracksChanged:
                    // Reads the list written by writeTypedList; a null list, written as a count of
                    // -1, comes back as null.
                    onTracksChanged(data.createTypedArrayList(TvTrackInfo.CREATOR));
                    break;
                case TRANSACTION_onTrackSelected: {
                    // The type is read before the id because Proxy2 writes them in that order.
                    int type = data.readInt();
                    onTrackSelected(type, data.readString());
                    break;
                }
                case TRANSACTION_onVideoAvailable:
                    onVideoAvailable();
                    break;
                case TRANSACTION_onVideoUnavailable:
                    onVideoUnavailable(data.readInt());
                    break;
                case TRANSACTION_onContentAllowed:
                    onContentAllowed();
                    break;
                case TRANSACTION_onContentBlocked:
                    onContentBlocked(data.readString());
                    break;
                case TRANSACTION_onTimeShiftStatusChanged:
                    onTimeShiftStatusChanged(data.readInt());
                    break;
                case TRANSACTION_onTimeShiftStartPositionChanged:
                    onTimeShiftStartPositionChanged(data.readLong());
                    break;
                case TRANSACTION_onTimeShiftCurrentPositionChanged:
                    onTimeShiftCurrentPositionChanged(data.readLong());
                    break;
                case TRANSACTION_onTuned:
                    onTuned(readUri(data));
                    break;
                case TRANSACTION_onRecordingStopped:
                    onRecordingStopped(readUri(data));
                    break;
                default:
                    // Only code 15 can reach here, since the range check above rejected every code
                    // outside 1 to 15.
                    onError(data.readInt());
                    break;
            }
            // Writing "no exception" lets the caller's reply.readException return normally.
            reply.writeNoException();
            return true;
        }

        /**
         * Client side: writes the arguments in the order onTransact reads them.
         */
        public static final class Proxy2 implements ServerSession {
            /**
             * The binder of the receiving Stub; every call is a transact on it.
             */
            public final IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel begin() {
                // Parcels come from the system pool and are returned in call(), so each call needs
                // its own parcel from begin().
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static void writeUri(Parcel data, Uri uri) {
                if (uri != null) {
                    data.writeInt(1);
                    uri.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            /**
             * Synchronous transact with flags 0, so the caller blocks until the remote onTransact
             * returns. readException rethrows an exception the remote side wrote. The finally
             * block recycles both parcels even on failure, so data must not be used after call
             * returns or throws.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSessionCreated(TvInputSession session, IBinder hardwareSessionToken) throws RemoteException {
                Parcel data = begin();
                // A null session is sent as a null binder, and Stub passes null on without
                // wrapping.
                data.writeStrongBinder(session != null ? session.asBinder() : null);
                // Written after the session binder, the order in which Stub reads them.
                data.writeStrongBinder(hardwareSessionToken);
                call(TRANSACTION_onSessionCreated, data);
            }

            @Override
            public void onSessionEvent(String eventType, Bundle eventArgs) throws RemoteException {
                Parcel data = begin();
                data.writeString(eventType);
                // A nullable Bundle is encoded as flag 1 plus the Bundle, or flag 0 alone,
                // matching Stub's read.
                if (eventArgs != null) {
                    data.writeInt(1);
                    eventArgs.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_onSessionEvent, data);
            }

            @Override
            public void onChannelRetuned(Uri channelUri) throws RemoteException {
                Parcel data = begin();
                writeUri(data, channelUri);
                call(TRANSACTION_onChannelRetuned, data);
            }

            @Override
            public void onTracksChanged(List<TvTrackInfo> tracks) throws RemoteException {
                Parcel data = begin();
                // A null list is written as a count of -1, which Stub's createTypedArrayList turns
                // back into null.
                data.writeTypedList(tracks);
                call(TRANSACTION_onTracksChanged, data);
            }

            @Override
            public void onTrackSelected(int type, String trackId) throws RemoteException {
                Parcel data = begin();
                data.writeInt(type);
                data.writeString(trackId);
                call(TRANSACTION_onTrackSelected, data);
            }

            @Override
            public void onVideoAvailable() throws RemoteException {
                // Only the interface token is sent; there are no arguments.
                call(TRANSACTION_onVideoAvailable, begin());
            }

            @Override
            public void onVideoUnavailable(int reason) throws RemoteException {
                Parcel data = begin();
                // The reason code goes to Stub unchanged as a single int.
                data.writeInt(reason);
                call(TRANSACTION_onVideoUnavailable, data);
            }

            @Override
            public void onContentAllowed() throws RemoteException {
                call(TRANSACTION_onContentAllowed, begin());
            }

            @Override
            public void onContentBlocked(String rating) throws RemoteException {
                Parcel data = begin();
                data.writeString(rating);
                call(TRANSACTION_onContentBlocked, data);
            }

            @Override
            public void onTimeShiftStatusChanged(int status) throws RemoteException {
                Parcel data = begin();
                data.writeInt(status);
                call(TRANSACTION_onTimeShiftStatusChanged, data);
            }

            @Override
            public void onTimeShiftStartPositionChanged(long timeMs) throws RemoteException {
                Parcel data = begin();
                // Times are sent as longs, which Stub reads with readLong.
                data.writeLong(timeMs);
                call(TRANSACTION_onTimeShiftStartPositionChanged, data);
            }

            @Override
            public void onTimeShiftCurrentPositionChanged(long timeMs) throws RemoteException {
                Parcel data = begin();
                data.writeLong(timeMs);
                call(TRANSACTION_onTimeShiftCurrentPositionChanged, data);
            }

            @Override
            public void onTuned(Uri channelUri) throws RemoteException {
                Parcel data = begin();
                // Uses the same nullable encoding as onChannelRetuned, so a null channel URI
                // survives the call.
                writeUri(data, channelUri);
                call(TRANSACTION_onTuned, data);
            }

            @Override
            public void onRecordingStopped(Uri recordedProgramUri) throws RemoteException {
                Parcel data = begin();
                writeUri(data, recordedProgramUri);
                call(TRANSACTION_onRecordingStopped, data);
            }

            @Override
            public void onError(int error) throws RemoteException {
                Parcel data = begin();
                // Code 15 carries one int, which Stub reaches through its default branch.
                data.writeInt(error);
                call(TRANSACTION_onError, data);
            }
        }
    }
}
