/*
 * A Runnable that delivers onRecordingStopped, with the recorded-program row URI, to the session's
 * client callback. It does nothing when the session has no callback, and a RemoteException from a
 * dead client is swallowed.
 */
package com.galmetix.media.tv;

import android.net.Uri;
import android.os.RemoteException;

/**
 * Reports that a recording stopped, with the recorded-program row it wrote.
 */
public final class EpgXml implements Runnable {
    public final TvInputService.SessionWrapper session;
    public final Uri recordedProgramUri;

    public EpgXml(TvInputService.SessionWrapper session, Uri recordedProgramUri) {
        this.session = session;
        this.recordedProgramUri = recordedProgramUri;
    }

    @Override
    public void run() {
        try {
            // Read once into a local, so the null check and the call use the same reference even
            // if the field changes in between.
            ServerSession serverSession = session.serverSession;
            if (serverSession != null) {
                // The URI is sent through the callback proxy's nullable-URI encoding, so a null
                // URI arrives as null.
                serverSession.onRecordingStopped(recordedProgramUri);
            }
        } catch (RemoteException e) {
            // Ignored: the client is gone.
        }
    }
}
