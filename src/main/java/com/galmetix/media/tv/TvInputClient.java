/*
 * Defines a binder contract of seventeen session callbacks and both ends of it. On the calling
 * side, the proxy writes an interface token and the arguments into a pooled Parcel, then sends
 * them with transact under the method's code. It then rethrows any exception the far side wrote
 * into the reply. On the receiving side, the stub's onTransact checks the token, reads the
 * arguments back in exactly the order the proxy wrote them, and calls the abstract method a
 * subclass implements. A nullable parcelable goes on the wire as a 1 or 0 presence int, followed
 * by its contents when present. In several methods the wire order differs from the Java parameter
 * order, so a proxy method and its stub case must always be changed together.
 */
package com.galmetix.media.tv;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tvinfo.TvTrackInfo;

import java.util.List;

public interface TvInputClient extends IInterface {
    /**
     * Receiving end: a subclass supplies the seventeen methods, and onTransact turns each incoming
     * transaction into one call on them.
     */
    public static abstract class TvInputClientStub extends Binder implements TvInputClient {
        /**
         * Zero serves two purposes: as transact flags it makes every call synchronous (not
         * one-way), and as writeToParcel flags it requests a plain write.
         */
        public static final int DEFAULT_FLAG = 0;

        /**
         * Calling end: wraps the remote binder, and each method blocks in transact until the
         * receiving side has run its method and replied.
         */
        public static final class TvInputClientProxy implements TvInputClient {
            public final IBinder remote;

            public TvInputClientProxy(IBinder remote)
            {
                this.remote=remote;
            }

            @Override
            public void onChannelRetuned(Uri channelUri, int seq) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The stub's enforceInterface checks this token against its own descriptor and
                    // rejects the call if they differ.
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Presence marker: 1 means the Uri follows and 0 means null, which lets the
                    // stub rebuild a null Uri without reading past the marker.
                    if (channelUri != null) {
                        data.writeInt(1);
                        channelUri.writeToParcel(data, DEFAULT_FLAG);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(seq);
                    // The code selects the stub case; the arguments must be in exactly the order
                    // that case reads them.
                    this.remote.transact(TvInputClientStub.onChannelRetuned, data, reply, DEFAULT_FLAG);
                    // Rethrows an exception the receiving side wrote into the reply; after a
                    // normal return it only consumes the no-exception marker.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBroadcastInfoChanged(int infoSize, String infoJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // The JSON string goes first and the size second, the reverse of the parameter
                    // order; the stub reads them in this order and swaps them back when it
                    // dispatches.
                    data.writeString(infoJson);
                    data.writeInt(infoSize);
                    this.remote.transact(TvInputClientStub.onBroadcastInfoChanged, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Wire layout: track type, track id, then seq. Seq goes last even though it is the
             * second parameter.
             */
            @Override
            public void onTrackSelected(int type, int seq, String trackId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Wire order is type, then track id, then seq; the stub case reads these three
                    // values in that same order.
                    data.writeInt(type);
                    data.writeString(trackId);
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onTrackSelected, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTimeShiftStatusChanged(int timeShiftStatus, int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Here the wire order matches the parameters, status then seq.
                    data.writeInt(timeShiftStatus);
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onTimeShiftStatusChanged, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onVideoAvailable(int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // A single int, which the stub's onVideoAvailable case reads as its only
                    // argument.
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onVideoAvailable, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onVideoUnavailable(int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onVideoUnavailable, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSessionCreated(String inputId, IBinder binder, InputChannel inputChannel, int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Wire order is id, binder, the presence marker with the channel when present,
                    // and then seq; the stub reads them in that order.
                    data.writeString(inputId);
                    data.writeStrongBinder(binder);
                    if (inputChannel != null) {
                        data.writeInt(1);
                        inputChannel.writeToParcel(data, DEFAULT_FLAG);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onSessionCreated, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onVideoSizeChanged(int videoWidth, int videoHeight) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Width then height, with no seq in this call, unlike most of the others.
                    data.writeInt(videoWidth);
                    data.writeInt(videoHeight);
                    this.remote.transact(TvInputClientStub.onVideoSizeChanged, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so the proxy's identity on the binder side is
                // that of the remote object.
                return this.remote;
            }

            @Override
            public void onTimeShiftCurrentPositionChanged(int seq, long cttport) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // The long is written before seq, the reverse of the parameters; the stub
                    // reads the long first and passes (seq, long).
                    data.writeLong(cttport);
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onTimeShiftCurrentPositionChanged, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onLayoutSurface(int left, int top, int right, int bottom, int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // All five ints are in parameter order, and the stub hands them on in the same
                    // order.
                    data.writeInt(left);
                    data.writeInt(top);
                    data.writeInt(right);
                    data.writeInt(bottom);
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onLayoutSurface, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSessionReleased(int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Only seq is sent; the stub reads it as its sole argument.
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onSessionReleased, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int error, int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Error code first, then seq, matching both the parameters and the stub case.
                    data.writeInt(error);
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onError, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTracksChanged(int seq, List<TvTrackInfo> tracks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // The list is written as a count followed by each element; a null list is
                    // written as -1, and createTypedArrayList on the stub side turns -1 back into
                    // null, so the callee receives a new list rather than this one.
                    data.writeTypedList(tracks);
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onTracksChanged, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Unlike onChannelRetuned and onContentBlocked, seq is written before the Uri here.
             * The stub's onRecordingStopped case reads in this same order.
             */
            @Override
            public void onRecordingStopped(Uri recordedProgramUri, int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // seq comes first here, so a stub case that read the Uri first would misread
                    // the presence marker.
                    data.writeInt(seq);
                    if (recordedProgramUri != null) {
                        data.writeInt(1);
                        recordedProgramUri.writeToParcel(data, DEFAULT_FLAG);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(TvInputClientStub.onRecordingStopped, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTimeShiftStartPositionChanged(int seq, long cttstart) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    data.writeLong(cttstart);
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onTimeShiftStartPositionChanged, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onContentBlocked(Uri channelUri, int seq) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Same layout as onChannelRetuned: presence marker, optional Uri, then seq.
                    if (channelUri != null) {
                        data.writeInt(1);
                        channelUri.writeToParcel(data, DEFAULT_FLAG);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onContentBlocked, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSessionEvent(int seq, Bundle eventArgs, String eventType) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputClientStub.DESCRIPTOR);
                    // Wire order is type, then the bundle's presence marker and contents, then
                    // seq; the stub reads them in that order and reorders them to (seq, args,
                    // type).
                    data.writeString(eventType);
                    if (eventArgs != null) {
                        data.writeInt(1);
                        eventArgs.writeToParcel(data, DEFAULT_FLAG);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(seq);
                    this.remote.transact(TvInputClientStub.onSessionEvent, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Must be identical on both sides: the proxy writes it as the token, enforceInterface
         * compares against it, and INTERFACE_TRANSACTION returns it.
         */
        private static final String DESCRIPTOR = "com.galmetix.media.tv.ITvInputClient";
        /**
         * Transaction codes 1 to 17, one per method, none repeated and not in declaration order;
         * both processes must agree on each value, so renumbering breaks the pairing between proxy
         * and stub.
         */
        public static final int onChannelRetuned = 16;
        public static final int onBroadcastInfoChanged = 10;
        public static final int onError = 17;
        public static final int onTrackSelected = 6;
        public static final int onTimeShiftStatusChanged = 12;
        public static final int onVideoAvailable = 7;
        public static final int onVideoUnavailable = 9;
        public static final int onSessionCreated = 1;
        public static final int onVideoSizeChanged = 8;
        public static final int onTimeShiftCurrentPositionChanged = 14;
        public static final int onLayoutSurface = 11;
        public static final int onSessionReleased = 2;
        public static final int onTracksChanged = 5;
        public static final int onRecordingStopped = 15;
        public static final int onTimeShiftStartPositionChanged = 13;
        public static final int onContentBlocked = 4;
        public static final int onSessionEvent = 3;

        /**
         * attachInterface ties this object to the descriptor, so a queryLocalInterface lookup for
         * that descriptor in the same process returns this object itself.
         */
        public TvInputClientStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case onSessionCreated: {
                // Checked before any argument is read, so a parcel carrying the wrong token is
                // never decoded.
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                IBinder _arg1 = data.readStrongBinder();
                // Stays null unless the presence marker is non-zero, mirroring the proxy's 1 or 0
                // prefix.
                InputChannel _arg2 = null;
                if (data.readInt() != 0) {
                    _arg2 = InputChannel.CREATOR.createFromParcel(data);
                }
                int _arg3 = data.readInt();
                onSessionCreated(_arg0, _arg1, _arg2, _arg3);
                break;
            }
            case onSessionReleased: {
                data.enforceInterface(DESCRIPTOR);
                // The sole value is seq, despite the variable name.
                int _arg3 = data.readInt();
                onSessionReleased(_arg3);
                break;
            }
            case onSessionEvent: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                Bundle _arg1 = null;
                if (data.readInt() != 0) {
                    _arg1 = Bundle.CREATOR.createFromParcel(data);
                }
                int _arg3 = data.readInt();
                // Type, bundle and seq arrive in that order and are passed as (seq, args, type) to
                // match the signature.
                onSessionEvent( _arg3,_arg1,_arg0);
                break;
            }
            case onContentBlocked: {
                data.enforceInterface(DESCRIPTOR);
                Uri _arg0 = null;
                if (data.readInt() != 0) {
                    _arg0 = Uri.CREATOR.createFromParcel(data);
                }
                int _arg1 = data.readInt();
                onContentBlocked(_arg0, _arg1);
                break;
            }
            case onTracksChanged: {
                data.enforceInterface(DESCRIPTOR);
                // Reads the count the proxy wrote with writeTypedList; a count of -1 gives a null
                // list.
                List<TvTrackInfo> tracks = data.createTypedArrayList(TvTrackInfo.CREATOR);
                int seq = data.readInt();
                onTracksChanged(seq, tracks);
                break;
            }
            case onTrackSelected: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                String _arg1 = data.readString();
                int _arg2 = data.readInt();
                // _arg2 is seq and _arg1 is the track id, matching the (type, seq, trackId)
                // signature.
                onTrackSelected(_arg0, _arg2, _arg1);
                break;
            }
            case onVideoAvailable: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                onVideoAvailable(_arg0);
                break;
            }
            case onVideoSizeChanged: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                onVideoSizeChanged(_arg0, _arg1);
                break;
            }
            case onVideoUnavailable: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                onVideoUnavailable(_arg0);
                break;
            }
            case onBroadcastInfoChanged: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                int _arg1 = data.readInt();
                // The string was read first, but the method takes the size first, so the two
                // arguments are swapped here.
                onBroadcastInfoChanged(_arg1, _arg0);
                break;
            }
            case onLayoutSurface: {
                data.enforceInterface(DESCRIPTOR);
                // The values are read and passed in the same order: left, top, right, bottom, seq.
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                int _arg2 = data.readInt();
                int _arg3 = data.readInt();
                int _arg4 = data.readInt();
                onLayoutSurface(_arg0, _arg1, _arg2, _arg3, _arg4);
                break;
            }
            case onTimeShiftStatusChanged: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                onTimeShiftStatusChanged(_arg0, _arg1);
                break;
            }
            case onTimeShiftStartPositionChanged: {
                data.enforceInterface(DESCRIPTOR);
                // The long comes before seq on the wire, so the arguments are swapped to (seq,
                // long) when calling the method.
                long _arg0 = data.readLong();
                int _arg1 = data.readInt();
                onTimeShiftStartPositionChanged(_arg1, _arg0);
                break;
            }
            case onTimeShiftCurrentPositionChanged: {
                data.enforceInterface(DESCRIPTOR);
                long _arg0 = data.readLong();
                int _arg1 = data.readInt();
                onTimeShiftCurrentPositionChanged(_arg1,_arg0);
                break;
            }
            case onRecordingStopped: {
                data.enforceInterface(DESCRIPTOR);
                // seq is read before the Uri's presence marker, matching the proxy's write order
                // for this method.
                int _arg0 = data.readInt();
                Uri _arg1 = null;
                if (data.readInt() != 0) {
                    _arg1 = Uri.CREATOR.createFromParcel(data);
                }
                onRecordingStopped( _arg1, _arg0);
                break;
            }
            case onChannelRetuned: {
                data.enforceInterface(DESCRIPTOR);
                Uri _arg0 = null;
                // Marker 0 leaves the Uri null; the seq int is read next either way.
                if (data.readInt() != 0) {
                    _arg0 = Uri.CREATOR.createFromParcel(data);
                }
                int _arg1 = data.readInt();
                onChannelRetuned( _arg0,_arg1);
                break;
            }
            case onError: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                int _arg1 = data.readInt();
                onError(_arg0, _arg1);
                break;
            }

            // This case answers a descriptor query without checking a token, and returns before
            // writeNoException, so the reply holds only the string.
            case TvInputClientStub.INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            default:
                // Codes not listed here go to Binder's own handling, which covers the system
                // transaction codes and returns false for anything else.
                return super.onTransact(code, data, reply, flags);
        }
        // Every dispatched case ends here; this marker is what the proxy's readException consumes
        // after a normal return.
        reply.writeNoException();
        return true;
        }

        @Override
        public IBinder asBinder()
        {
            // On the receiving side the stub is itself the binder.
            return this;
        }
    }

    /**
     * Parameter order in these declarations need not match the wire order; each proxy method and
     * its stub case define that between them.
     */
    void onChannelRetuned(Uri channelUri, int seq) throws RemoteException;
    void onBroadcastInfoChanged(int infoSize, String infoJson) throws RemoteException;
    void onTrackSelected(int type, int seq, String trackId) throws RemoteException;
    void onTimeShiftStatusChanged(int timeShiftStatus, int seq) throws RemoteException;
    void onVideoAvailable(int seq) throws RemoteException;
    void onVideoUnavailable(int seq) throws RemoteException;
    void onSessionCreated(String inputId, IBinder binder, InputChannel inputChannel, int seq) throws RemoteException;
    void onVideoSizeChanged(int videoWidth, int videoHeight) throws RemoteException;
    void onTimeShiftCurrentPositionChanged(int seq, long cttport) throws RemoteException;
    void onLayoutSurface(int left, int top, int right, int bottom, int seq) throws RemoteException;
    void onSessionReleased(int seq) throws RemoteException;
    void onError(int error, int seq) throws RemoteException;
    void onTracksChanged(int seq, List<TvTrackInfo> tracks) throws RemoteException;
    void onRecordingStopped(Uri recordedProgramUri, int seq) throws RemoteException;
    void onTimeShiftStartPositionChanged(int seq, long cttstart) throws RemoteException;
    void onContentBlocked(Uri channelUri, int seq) throws RemoteException;
    void onSessionEvent(int seq, Bundle eventArgs, String eventType) throws RemoteException;
}
