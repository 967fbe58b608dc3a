/*
 * Defines a binder interface for a TV input service along with both ends of it. Proxy2 packs
 * createSession and createRecordingSession arguments into a parcel and sends them as transaction
 * codes 3 and 4, and Stub unpacks incoming codes on the service side. Stub passes codes 3 and 4 to
 * the abstract methods, registers or unregisters a client callback for codes 1 and 2, and posts
 * hardware added or removed messages to the host's handler for codes 5 and 6. Each read sequence
 * in onTransact must mirror the sender's write order, or fields are decoded from the wrong place.
 */
package com.galmetix.media.tv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tvinput.ITvInputServiceCallback;
import tvinput.ServiceCallbackProxy;
import tvinput.SessionEvent;

public interface ITvInputService extends IInterface {

    public abstract void createSession(InputChannel channel, ServerSession cb, String inputId, String sessionToken)
            throws RemoteException;

    public abstract void createRecordingSession(ServerSession cb, String inputId, String sessionToken)
            throws RemoteException;
    

    public abstract class Stub extends Binder implements ITvInputService {

        /**
         * Zero sets no flags, so proxy calls are ordinary blocking two-way transactions that wait
         * for a reply parcel.
         */
        public static final int DEFAULT_FLAGS = 0;
        
        public Stub() {
            // Registers this object under the descriptor, so a caller in the same process that
            // queries it gets this instance back instead of a proxy.
            this.attachInterface(this, "com.galmetix.media.tv.ITvInputService");
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        // The only implementation of this stub is TvInputService's binder, so the service state is reached through it.
        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1, 3 and 4 break out and get their no-exception reply after the switch, while
            // codes 2, 5 and 6 write it and return inside their case.
            switch (code) {
            case IBinder.INTERFACE_TRANSACTION: {
                reply.writeString("com.galmetix.media.tv.ITvInputService");
                return true;
            }

            case 1: {
                // Rejects the parcel if its leading token does not name this interface, before any
                // argument is read.
                data.enforceInterface("com.galmetix.media.tv.ITvInputService");
                ITvInputServiceCallback callback = null;
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    // A local object is used directly, and a binder from another process is
                    // wrapped in a proxy so calls go back across it.
                    IInterface iin = binder.queryLocalInterface("com.galmetix.media.tv.ITvInputServiceCallback");
                    if (iin != null && (iin instanceof ITvInputServiceCallback)) {
                        callback = ((ITvInputServiceCallback) iin);
                    } else {
                        callback = new ServiceCallbackProxy(binder);
                    }
                }

                // A null binder leaves the callback null, so nothing is registered and the caller
                // still gets an empty success reply.
                if (callback != null)
                    ((TvInputService.ServiceBinder) this).host.callbacks.register(callback);
            }
                break;
            
            case 2: {
                data.enforceInterface("com.galmetix.media.tv.ITvInputService");
                ITvInputServiceCallback callback = null;
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    IInterface iin = binder.queryLocalInterface("com.galmetix.media.tv.ITvInputServiceCallback");
                    if (iin != null && (iin instanceof ITvInputServiceCallback)) {
                        callback = ((ITvInputServiceCallback) iin);
                    } else {
                        callback = new ServiceCallbackProxy(binder);
                    }
                }

                // As with registration, a null binder makes this a no-op that still replies with
                // success.
                if (callback != null)
                    ((TvInputService.ServiceBinder) this).host.callbacks.unregister(callback);
                reply.writeNoException();
                return true;
            }

            case 3: {
                data.enforceInterface("com.galmetix.media.tv.ITvInputService");
                InputChannel channel;
                // A leading int of 0 marks a null channel, matching the 1 or 0 flag that
                // Proxy2.createSession writes before the channel.
                if (0 != data.readInt()) {
                    channel = InputChannel.CREATOR.createFromParcel(data);
                } else {
                    channel = null;
                }
                ServerSession cb = null;
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    // The session callback is looked up under its own descriptor, not this
                    // service's, and is used directly only when it is a local ServerSession.
                    IInterface iin = binder.queryLocalInterface("com.galmetix.media.tv.ITvInputSessionCallback");
                    if (iin != null && (iin instanceof ServerSession)) {
                        cb = ((ServerSession) iin);
                    } else {
                        cb = new ServerSession.Stub.Proxy2(binder);
                    }
                }

                String inputId = data.readString();
                String sessionToken = data.readString();
                // The reply is written only after createSession returns, so a blocking caller
                // waits for it to finish.
                createSession(channel, cb, inputId, sessionToken);
            }
                break;

            case 4: {
                data.enforceInterface("com.galmetix.media.tv.ITvInputService");
                // Recording sessions carry no channel flag or channel, so the parcel goes straight
                // from the token to the callback binder.
                ServerSession cb = null;
                IBinder binder = data.readStrongBinder();
                if (binder != null) {
                    IInterface iin = binder.queryLocalInterface("com.galmetix.media.tv.ITvInputSessionCallback");
                    if (iin != null && (iin instanceof ServerSession)) {
                        cb = ((ServerSession) iin);
                    } else {
                        cb = new ServerSession.Stub.Proxy2(binder);
                    }
                }

                String inputId = data.readString();
                String sessionToken = data.readString();
                createRecordingSession(cb, inputId, sessionToken);
            }
                break;

            case 5: {
                data.enforceInterface("com.galmetix.media.tv.ITvInputService");
                SessionEvent event;
                // Same null flag convention as the channel in code 3: 0 means no event.
                if (0 != data.readInt()) {
                    event = SessionEvent.CREATOR.createFromParcel(data);
                } else {
                    event = null;
                }

                ((TvInputService.ServiceBinder) this).host.handler.obtainMessage(TvInputService.MSG_HARDWARE_ADDED, event).sendToTarget();
                // The event is only queued on the host handler, so this reply goes back before the
                // hardware-added message is handled.
                reply.writeNoException();
                return true;
            }
                
            case 6: {
                
                data.enforceInterface("com.galmetix.media.tv.ITvInputService");
                SessionEvent event;
                if (0 != data.readInt()) {
                    event = SessionEvent.CREATOR.createFromParcel(data);
                } else {
                    event = null;
                }

                ((TvInputService.ServiceBinder) this).host.handler.obtainMessage(TvInputService.MSG_HARDWARE_REMOVED, event).sendToTarget();
                // Mirrors code 5 with the removal message, and a null event is posted the same
                // way.
                reply.writeNoException();
                return true;
            }

            default:
                // Other codes go to Binder's default handling, which covers the remaining system
                // transactions and returns false for anything unknown.
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }

        public static final class Proxy2 implements ITvInputService {

            public final IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                // Returns the remote binder, so writing this proxy into a parcel passes the
                // service reference itself.
                return remote;
            }

            @Override
            public final void createSession(InputChannel channel, ServerSession cb, String inputId, String sessionToken)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.galmetix.media.tv.ITvInputService");
                    // The 1 or 0 prefix lets the receiver tell a present channel from null,
                    // because the channel's own fields are written only when it exists.
                    if (channel != null) {
                        data.writeInt(1);
                        channel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A null callback is written as a null binder, which the stub turns back into
                    // a null ServerSession.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    data.writeString(inputId);
                    data.writeString(sessionToken);
                    if (!remote.transact(3, data, reply, Stub.DEFAULT_FLAGS)) {
                    }
                    // Rethrows any exception the service wrote into the reply, and after a normal
                    // call it just consumes the no-exception marker.
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool and go back to it here, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void createRecordingSession(ServerSession cb, String inputId, String sessionToken)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.galmetix.media.tv.ITvInputService");
                    // Same layout as createSession without the channel flag and channel, matching
                    // what case 4 reads.
                    data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    data.writeString(inputId);
                    data.writeString(sessionToken);
                    if (!remote.transact(4, data, reply, Stub.DEFAULT_FLAGS)) {
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
        }
    }

}
