/*
 * Declares the binder contract a TV input service uses to report hardware inputs it adds or
 * removes. Each method has a transaction code that the proxy sends and that a receiving stub must
 * map back to the method.
 */
package tvinput;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback a TV input service uses to tell the manager about inputs it adds or removes for a
 * hardware device (descriptor "com.galmetix.media.tv.ITvInputServiceCallback").
 */
public interface ITvInputServiceCallback extends IInterface {
    String DESCRIPTOR = "com.galmetix.media.tv.ITvInputServiceCallback";
    int TRANSACTION_addHardwareInput = 1;
    int TRANSACTION_removeHardwareInput = 2;

    void addHardwareInput(int deviceId, String inputId) throws RemoteException;

    void removeHardwareInput(String inputId) throws RemoteException;
}
