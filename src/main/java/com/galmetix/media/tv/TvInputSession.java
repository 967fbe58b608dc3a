/*
 * Defines a Binder interface for driving a TV input session across processes, together with both
 * of its ends. A caller holds a TvInputSessionProxy around an IBinder. Each proxy method writes
 * the interface token and its arguments into a pooled Parcel, sends a fixed transaction code with
 * transact, and then reads the reply for an exception. On the receiving side,
 * TvInputSessionStub.onTransact checks the token, reads the arguments in the same order, calls the
 * matching abstract method on the concrete subclass and writes an empty reply. Codes 1 and 3 to 21
 * map to interface methods, while code 2 has no proxy method and is handed to the session's caller
 * as a message.
 */
package com.galmetix.media.tv;

import android.graphics.Rect;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

public interface TvInputSession extends IInterface {
    /**
     * Carried by code 18. A null argument is sent as the flag 0 alone and reaches the
     * implementation as null, the rule for every nullable parcelable in this interface.
     */
    void timeShiftSetPlaybackParams(PlaybackParams playbackParams) throws RemoteException;

    /**
     * Carried by code 9, whose wire layout puts action before data; data may be null and arrives
     * as null.
     */
    void appPrivateCommand(Bundle data, String action) throws RemoteException;

    /**
     * Carried by code 20 with the same two nullable slots as tune, each a flag followed by the
     * object when the flag is 1.
     */
    void startRecording(Uri programUri, Bundle params) throws RemoteException;

    /**
     * Carried by code 4 as three plain ints, with no range check on either side.
     */
    void dispatchSurfaceChanged(int format, int width, int height) throws RemoteException;

    /**
     * Carried by code 21 with nothing after the interface token.
     */
    void stopRecording() throws RemoteException;

    /**
     * Carried by code 6: a flag and the Uri, then a flag and the Bundle; either may be null
     * independently of the other.
     */
    void tune(Uri channelUri, Bundle params) throws RemoteException;

    /**
     * Carried by code 3; the Surface is written with writeToParcel and rebuilt through
     * Surface.CREATOR on the receiving side.
     */
    void setSurface(Surface surface) throws RemoteException;

    /**
     * Carried by code 8 as an int followed by a string; Parcel strings may be null, so a null
     * trackId arrives as null.
     */
    void selectTrack(int type, String trackId) throws RemoteException;

    /**
     * Carried by code 16 with no arguments.
     */
    void timeShiftResume() throws RemoteException;

    /**
     * Carried by code 11 as one nullable Rect.
     */
    void relayoutOverlayView(Rect frame) throws RemoteException;

    /**
     * Carried by code 5 as a single float, passed through unchecked.
     */
    void setStreamVolume(float volume) throws RemoteException;

    /**
     * Carried by code 19; the boolean travels as the int 1 or 0.
     */
    void timeShiftEnablePositionTracking(boolean enable) throws RemoteException;

    /**
     * Carried by code 17 as one long; neither end checks its range or sign.
     */
    void timeShiftSeekTo(long timeMs) throws RemoteException;

    /**
     * Carried by code 14 as one nullable Uri.
     */
    void timeShiftPlay(Uri recordedProgramUri) throws RemoteException;

    /**
     * Carried by code 10: the binder goes first via writeStrongBinder, then the Rect flag and
     * Rect.
     */
    void createOverlayView(IBinder windowToken, Rect frame) throws RemoteException;

    /**
     * Carried by code 12 with no arguments.
     */
    void removeOverlayView() throws RemoteException;

    /**
     * Carried by code 1, the lowest code, with no arguments.
     */
    void release() throws RemoteException;

    /**
     * Carried by code 13 as a single string, which may be null.
     */
    void unblockContent(String rating) throws RemoteException;

    /**
     * Carried by code 7; the boolean travels as the int 1 or 0.
     */
    void setCaptionEnabled(boolean enabled) throws RemoteException;

    /**
     * Carried by code 15 with no arguments.
     */
    void timeShiftPause() throws RemoteException;

    /**
     * Receiving end: a subclass supplies the interface methods, and this class turns each incoming
     * transaction into a call on them on the thread that delivers the transaction.
     */
    public static abstract class TvInputSessionStub extends Binder implements TvInputSession {
        /**
         * Passed as the transact flags by every proxy method; 0 means an ordinary two-way call, so
         * the caller blocks until this side has replied.
         */
        public static final int DEFAULT_FLAGS = 0;

        public TvInputSessionStub() {
            // Registers this object under the descriptor so Binder.queryLocalInterface with the
            // same string returns it. The string must equal the token every proxy writes and every
            // case enforces.
            attachInterface(this, "com.galmetix.media.tv.ITvInputSession");
        }

        @Override // android.os.IInterface
        public final IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself, whereas the proxy returns the
            // remote binder it wraps.
            return this;
        }

        @Override // android.os.Binder
        public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            PlaybackParams playbackParams;
            Uri uri;
            Bundle bundle;
            Surface surface;
            IBinder strongBinder;
            Rect rect;
            Uri uri2;
            Bundle bundle2;
            // INTERFACE_TRANSACTION is the system's descriptor query; it bypasses the switch and
            // is answered with the descriptor string and no exception header.
            if (i != IBinder.INTERFACE_TRANSACTION) {
                switch (i) {
                    case 1:
                        // enforceInterface consumes the token the proxy wrote first and throws if
                        // it names another interface. Every case calls it before reading
                        // arguments, because the argument reads must start after the token.
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        release();
                        break;
                    case 2: {
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // This transaction has no interface method; it is posted straight to the session's caller.
                        Boolean enabled = parcel.readInt() != 0;
                        // Reaches the SessionCaller through the concrete TvInputSessionWrapper,
                        // since TvInputSession declares no method for this code; the flag is read
                        // before the cast.
                        TvInputSessionWrapper session = (TvInputSessionWrapper) this;
                        SessionCaller caller = session.caller;
                        caller.executeOrSendMessage(caller.obtainMessage(SessionCaller.DO_SET_MAIN, enabled));
                        break;
                    }
                    case 3:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // The flag is tested with != 0, so any non-zero value makes the stub read
                        // a Surface from the parcel.
                        if (parcel.readInt() != 0) {
                            surface = Surface.CREATOR.createFromParcel(parcel);
                        } else {
                            surface = null;
                        }
                        setSurface(surface);
                        break;
                    case 4:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // Java evaluates arguments left to right, so the three ints are read as
                        // format, width, height, the same order dispatchSurfaceChanged writes them.
                        dispatchSurfaceChanged(parcel.readInt(), parcel.readInt(), parcel.readInt());
                        break;
                    case 5:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // Reads one float to match the proxy's writeFloat; the value is passed on
                        // without a check.
                        setStreamVolume(parcel.readFloat());
                        break;
                    case 6:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // The two flags are independent. For example, tune(null, b) writes 0, then
                        // 1 and the bundle, so here uri becomes null and the bundle is read; the
                        // order must match the proxy exactly.
                        if (parcel.readInt() != 0) {
                            uri = Uri.CREATOR.createFromParcel(parcel);
                        } else {
                            uri = null;
                        }
                        if (parcel.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(parcel);
                        } else {
                            bundle = null;
                        }
                        tune(uri, bundle);
                        break;
                    case 7:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // Any non-zero int counts as true, and the proxy only ever sends 1 or 0.
                        setCaptionEnabled(parcel.readInt() != 0);
                        break;
                    case 8:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // Arguments are evaluated left to right, so the int is read before the
                        // string, the order in which selectTrack writes them.
                        selectTrack(parcel.readInt(), parcel.readString());
                        break;
                    case 9:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // For code 9 the string comes first on the wire and the bundle second, the
                        // reverse of appPrivateCommand's parameter order (Bundle, String). Both
                        // sides must keep the string first.
                        String readString = parcel.readString();
                        if (parcel.readInt() != 0) {
                            bundle2 = Bundle.CREATOR.createFromParcel(parcel);
                        } else {
                            bundle2 = null;
                        }
                        appPrivateCommand(bundle2, readString);
                        break;
                    case 10:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // The binder comes before the Rect flag on the wire, so it is read first
                        // and kept in both branches; only the Rect depends on the flag.
                        IBinder readStrongBinder = parcel.readStrongBinder();
                        if (parcel.readInt() != 0) {
                            strongBinder = readStrongBinder;
                            rect = Rect.CREATOR.createFromParcel(parcel);
                        } else {
                            strongBinder = readStrongBinder;
                            rect = null;
                        }
                        createOverlayView(strongBinder, rect);
                        break;
                    case 11:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        if (parcel.readInt() != 0) {
                            // Reuses the rect local from code 10; each case assigns it on both
                            // branches before use.
                            rect = Rect.CREATOR.createFromParcel(parcel);
                        } else {
                            rect = null;
                        }
                        relayoutOverlayView(rect);
                        break;
                    case 12:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        removeOverlayView();
                        break;
                    case 13:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // A string written as null reads back as null and is passed on unchanged.
                        unblockContent(parcel.readString());
                        break;
                    case 14:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        if (parcel.readInt() != 0) {
                            uri2 = Uri.CREATOR.createFromParcel(parcel);
                        } else {
                            uri2 = null;
                        }
                        timeShiftPlay(uri2);
                        break;
                    case 15:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        timeShiftPause();
                        break;
                    case 16:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        timeShiftResume();
                        break;
                    case 17:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // Read as a long, 8 bytes, to match the proxy's writeLong; any other read
                        // width would misalign the parcel.
                        timeShiftSeekTo(parcel.readLong());
                        break;
                    case 18:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        if (parcel.readInt() != 0) {
                            // PlaybackParams is rebuilt through its CREATOR only when the flag is
                            // non-zero.
                            playbackParams = PlaybackParams.CREATOR.createFromParcel(parcel);
                        } else {
                            playbackParams = null;
                        }
                        timeShiftSetPlaybackParams(playbackParams);
                        break;
                    case 19:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // Same boolean encoding as code 7: non-zero is true.
                        timeShiftEnablePositionTracking(parcel.readInt() != 0);
                        break;
                    case 20:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        // Same layout as code 6, and reuses its uri and bundle locals, but ends in
                        // startRecording.
                        if (parcel.readInt() != 0) {
                            uri = Uri.CREATOR.createFromParcel(parcel);
                        } else {
                            uri = null;
                        }
                        if (parcel.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(parcel);
                        } else {
                            bundle = null;
                        }
                        startRecording(uri, bundle);
                        break;
                    case 21:
                        parcel.enforceInterface("com.galmetix.media.tv.ITvInputSession");
                        stopRecording();
                        break;
                    default:
                        // Codes this switch does not know go to Binder.onTransact, and whatever it
                        // returns is returned here without writing a reply header.
                        return super.onTransact(i, parcel, parcel2, i2);
                }
                // Every handled code writes only an empty exception header as its reply, which the
                // proxy's readException consumes; if the called method throws, this line is not
                // reached.
                parcel2.writeNoException();
                return true;
            }
            // Answers the descriptor query with the same string used for the tokens.
            parcel2.writeString("com.galmetix.media.tv.ITvInputSession");
            return true;
        }

        /**
         * Calling end: wraps an IBinder and turns each interface method into one blocking
         * transaction with a fixed code and a fixed argument order.
         */
        public static final class TvInputSessionProxy implements TvInputSession {
            /**
             * Set once in the constructor; every transaction goes to it and asBinder returns it.
             */
            public final IBinder remote;

            public TvInputSessionProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void release() throws RemoteException {
                // Each call uses two pooled parcels, the first for the request and the second for
                // the reply; finally returns both to the pool even when transact or readException
                // throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // The token must be written first, since the stub's enforceInterface reads it
                    // before any argument.
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // Code 1 carries no payload after the token; whatever transact returns, the
                    // method goes on to read the reply.
                    if (!this.remote.transact(1, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    // readException throws if the reply carries an exception from the other side;
                    // otherwise it consumes the empty header written by writeNoException.
                    obtain2.readException();
                } finally {
                    // The reply is recycled before the request, and neither parcel may be touched
                    // after recycling.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void setCaptionEnabled(boolean enabled) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // true is sent as 1 and false as 0; the stub accepts any non-zero value as
                    // true.
                    obtain.writeInt(enabled ? 1 : 0);
                    if (!this.remote.transact(7, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void setSurface(Surface surface) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // A null surface is sent as the flag 0 alone, and the stub then passes null to
                    // setSurface.
                    if (surface != null) {
                        obtain.writeInt(1);
                        // Write flags 0 ask for a plain write rather than
                        // PARCELABLE_WRITE_RETURN_VALUE.
                        surface.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.remote.transact(3, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void dispatchSurfaceChanged(int format, int width, int height) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    obtain.writeInt(format);
                    obtain.writeInt(width);
                    obtain.writeInt(height);
                    if (!this.remote.transact(4, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void setStreamVolume(float volume) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // One float, read back by the stub with readFloat.
                    obtain.writeFloat(volume);
                    if (!this.remote.transact(5, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void tune(Uri uri, Bundle arg) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // tune(uri, null) writes 1, the uri, and then a single 0, so an empty slot
                    // costs only one int.
                    if (uri != null) {
                        obtain.writeInt(1);
                        uri.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (arg != null) {
                        obtain.writeInt(1);
                        arg.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.remote.transact(6, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void timeShiftPause() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    if (!this.remote.transact(15, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void timeShiftResume() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    if (!this.remote.transact(16, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void selectTrack(int type, String trackId) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    obtain.writeInt(type);
                    // The int goes before the string, matching the stub's left-to-right reads.
                    obtain.writeString(trackId);
                    if (!this.remote.transact(8, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void appPrivateCommand(Bundle arg, String action) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    obtain.writeString(action);
                    if (arg != null) {
                        obtain.writeInt(1);
                        arg.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.remote.transact(9, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void createOverlayView(IBinder windowToken, Rect frame) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // writeStrongBinder accepts null, so a null window token crosses as well;
                    // unlike the Rect it has no flag of its own.
                    obtain.writeStrongBinder(windowToken);
                    if (frame != null) {
                        obtain.writeInt(1);
                        frame.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.remote.transact(10, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void relayoutOverlayView(Rect frame) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    if (frame != null) {
                        obtain.writeInt(1);
                        frame.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.remote.transact(11, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void removeOverlayView() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    if (!this.remote.transact(12, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void unblockContent(String rating) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    obtain.writeString(rating);
                    if (!this.remote.transact(13, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void timeShiftPlay(Uri uri) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    if (uri != null) {
                        obtain.writeInt(1);
                        uri.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (!this.remote.transact(14, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void timeShiftSeekTo(long timeMs) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // Written as 8 bytes; the stub reads it back with readLong.
                    obtain.writeLong(timeMs);
                    if (!this.remote.transact(17, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void timeShiftEnablePositionTracking(boolean enable) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    obtain.writeInt(enable ? 1 : 0);
                    // timeShiftEnablePositionTracking uses code 19, which lies between
                    // timeShiftSetPlaybackParams's 18 and startRecording's 20. Codes follow the
                    // stub's switch, not the order the methods are declared.
                    if (!this.remote.transact(19, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void timeShiftSetPlaybackParams(PlaybackParams params) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // Same flag scheme as the other nullable parcelables, so a null params arrives
                    // as null.
                    if (params != null) {
                        obtain.writeInt(1);
                        params.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // timeShiftSetPlaybackParams is declared first in the interface but sends
                    // code 18.
                    if (!this.remote.transact(18, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void startRecording(Uri programUri, Bundle params) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    if (programUri != null) {
                        obtain.writeInt(1);
                        programUri.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (params != null) {
                        obtain.writeInt(1);
                        params.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Code 20 has the same layout as code 6 (uri flag, uri, bundle flag, bundle)
                    // but dispatches to startRecording instead of tune.
                    if (!this.remote.transact(20, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.galmetix.media.tv.TvInputSession
            public final void stopRecording() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.galmetix.media.tv.ITvInputSession");
                    // 21 is the highest code, and a new method needs a new code added to both this
                    // proxy and the stub's switch.
                    if (!this.remote.transact(21, obtain, obtain2, TvInputSessionStub.DEFAULT_FLAGS)) {
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
