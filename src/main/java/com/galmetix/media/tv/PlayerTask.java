/*
 * A Runnable that sends one time-shift status code through the session's callback. It is skipped
 * without a callback, and a RemoteException is ignored.
 */
package com.galmetix.media.tv;

import android.os.RemoteException;

/**
 * Reports the time-shift status: 2 unavailable, 3 available.
 */
public final class PlayerTask implements Runnable {
    public final TvInputService.SessionWrapper session;
    public final int status;

    public PlayerTask(TvInputService.SessionWrapper session, int status) {
        this.session = session;
        this.status = status;
    }

    @Override
    public void run() {
        try {
            // Local copy so the null check and the call see the same callback.
            ServerSession serverSession = session.serverSession;
            if (serverSession != null) {
                serverSession.onTimeShiftStatusChanged(status);
            }
        } catch (RemoteException e) {
            // Ignored: the client is gone.
        }
    }
}
