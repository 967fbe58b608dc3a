/*
 * A Runnable that sends one error code through the session's callback onError. It is skipped when
 * no callback is set, and a RemoteException is ignored.
 */
package com.galmetix.media.tv;

import android.os.RemoteException;

/**
 * Reports a recording error: 0 unknown, 1 not enough space, 2 resource busy.
 */
public final class M3uFragment implements Runnable {
    public final TvInputService.SessionWrapper session;
    public final int error;

    public M3uFragment(TvInputService.SessionWrapper session, int error) {
        this.session = session;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            // Local copy so the null check and the call see the same callback.
            ServerSession serverSession = session.serverSession;
            if (serverSession != null) {
                serverSession.onError(error);
            }
        } catch (RemoteException e) {
            // Ignored: the client is gone.
        }
    }
}
