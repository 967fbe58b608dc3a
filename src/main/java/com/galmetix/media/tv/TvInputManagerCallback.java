/*
 * Defines a binder contract for notifications about the set of TV inputs, with a proxy to send
 * them and a stub to receive them. Input ids travel as plain strings, and an input info travels
 * behind a 1 or 0 presence int. Code 4 has no interface method. The stub handles it directly: it
 * casts itself to TvInputServiceHost.ManagerCallback, records the input's state in the host's map
 * under the host's lock, and posts an InputStateChangedRunnable to the handler of each registered
 * callback holder. As a result, a code-4 transaction only works on a stub that is that subclass.
 */
package com.galmetix.media.tv;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tvinput.TvInputInfo;

import java.util.LinkedList;

public interface TvInputManagerCallback extends IInterface {
    /**
     * Receiving end; subclasses supply the four interface methods, while code 4 is handled inside
     * onTransact itself.
     */
    public static abstract class TvInputManagerCallbackStub extends Binder implements TvInputManagerCallback
    {
        /**
         * Used both as transact flags, which makes calls synchronous, and as writeToParcel flags.
         */
        public static final int DEFAULT_FLAG = 0;

        /**
         * Calling end for the four interface methods; there is no proxy method that sends code 4.
         */
        public static final class TvInputManagerCallbackProxy implements TvInputManagerCallback
        {
            public final IBinder remote;

            public TvInputManagerCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onTvInputInfoUpdated(TvInputInfo inputInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputManagerCallbackStub.DESCRIPTOR);
                    // Presence marker: 1 is followed by the info's contents, and 0 stands for
                    // null.
                    if (inputInfo != null) {
                        data.writeInt(1);
                        inputInfo.writeToParcel(data, DEFAULT_FLAG);
                    } else {
                        data.writeInt(0);
                    }
                    // After transact returns, readException rethrows any exception the stub side
                    // reported.
                    this.remote.transact(TvInputManagerCallbackStub.onTvInputInfoUpdated, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onInputRemoved(String inputId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputManagerCallbackStub.DESCRIPTOR);
                    // The id is the only argument; the stub's onInputRemoved case reads just this
                    // one string.
                    data.writeString(inputId);
                    this.remote.transact(TvInputManagerCallbackStub.onInputRemoved, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onInputAdded(String inputId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputManagerCallbackStub.DESCRIPTOR);
                    data.writeString(inputId);
                    this.remote.transact(TvInputManagerCallbackStub.onInputAdded, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onInputUpdated(String inputId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(TvInputManagerCallbackStub.DESCRIPTOR);
                    data.writeString(inputId);
                    this.remote.transact(TvInputManagerCallbackStub.onInputUpdated, data, reply, DEFAULT_FLAG);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Must match on both ends; it is checked by enforceInterface and returned for
         * INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.galmetix.media.tv.ITvInputManagerCallback";
        /**
         * Codes 1, 2, 3 and 5 map to interface methods; 4 is decoded inline in onTransact and has
         * no constant here.
         */
        public static final int onInputAdded = 1;
        public static final int onInputUpdated = 2;
        public static final int onInputRemoved = 3;
        public static final int onTvInputInfoUpdated = 5;

        public TvInputManagerCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case except INTERFACE_TRANSACTION checks the token first and, after
            // dispatching, falls through to writeNoException.
            switch (code) {
                case onInputAdded:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_1 = data.readString();
                    onInputAdded(_arg0_1);
                    break;
                case onInputUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    onInputUpdated(_arg0);
                    break;
                case onInputRemoved:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0_2 = data.readString();
                    onInputRemoved(_arg0_2);
                    break;
                case 4: {
                    // Input state change: record the state and notify every registered callback on its handler
                    data.enforceInterface(DESCRIPTOR);
                    // The sender must write the id string and then the state int, in that order.
                    String inputId = data.readString();
                    int state = data.readInt();
                    // This cast requires the stub instance to be a
                    // TvInputServiceHost.ManagerCallback, which carries the host whose lock, state
                    // map and holder list are used below.
                    TvInputServiceHost.ManagerCallback managerCallback = (TvInputServiceHost.ManagerCallback) this;
                    // Holding the host's lock keeps the state update and the iteration over the
                    // holders consistent with other code that takes the same lock; the callbacks
                    // themselves run later, on each holder's handler.
                    synchronized (managerCallback.host.lock) {
                        // A later state for the same id replaces the earlier one, so the map keeps
                        // only the latest state per input.
                        managerCallback.host.inputStates.put(inputId, state);
                        for (TvInputServiceHost.InfoCallbackHolder holder : (LinkedList<TvInputServiceHost.InfoCallbackHolder>) managerCallback.host.callbackHolders) {
                            // One runnable per holder, each carrying its own copy of the id and
                            // state; post only queues it, so the loop does not wait on any
                            // callback.
                            InputStateChangedRunnable runnable = new InputStateChangedRunnable(holder, inputId, state);
                            holder.handler.post(runnable);
                        }
                    }
                    break;
                }
                case onTvInputInfoUpdated:
                    data.enforceInterface(DESCRIPTOR);
                    TvInputInfo tvInputInfo = null;
                    if (data.readInt() != 0) {
                        // Null when the marker is 0, and it is passed through to the
                        // implementation as null.
                        tvInputInfo = TvInputInfo.CREATOR.createFromParcel(data);
                    }
                    onTvInputInfoUpdated(tvInputInfo);
                    break;
                case TvInputManagerCallbackStub.INTERFACE_TRANSACTION:
                    // Returns only the descriptor, with no token check and no exception marker.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            // Gives the proxy's readException a normal-completion marker for every dispatched
            // case, including code 4.
            reply.writeNoException();
            return true;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }

    /**
     * Only four methods are declared; the code-4 input state change never reaches an interface
     * method.
     */
    void onTvInputInfoUpdated(TvInputInfo inputInfo) throws RemoteException;

    void onInputRemoved(String name) throws RemoteException;

    void onInputAdded(String name) throws RemoteException;

    void onInputUpdated(String name) throws RemoteException;
}
