/*
 * Marshals ITvInputServiceCallback calls into Parcels and sends them over the wrapped IBinder as
 * synchronous transactions (flag 0). Each method writes the interface token, then its arguments in
 * a fixed order, and transacts with its transaction code. It then rethrows any exception the
 * remote side recorded in the reply.
 */
package tvinput;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ITvInputServiceCallback for a callback living in another process.
 */
public final class ServiceCallbackProxy implements ITvInputServiceCallback {
    public final IBinder remote;

    public ServiceCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void addHardwareInput(int deviceId, String inputId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // The receiving side must read deviceId and then inputId, in this same order.
            data.writeInt(deviceId);
            data.writeString(inputId);
            remote.transact(TRANSACTION_addHardwareInput, data, reply, 0);
            reply.readException();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void removeHardwareInput(String inputId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(inputId);
            remote.transact(TRANSACTION_removeHardwareInput, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
