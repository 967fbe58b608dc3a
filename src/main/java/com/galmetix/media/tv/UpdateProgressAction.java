/*
 * When run, sends one recording-progress event with no extra data to the session's client, and
 * does nothing when the session has no server session.
 */
package com.galmetix.media.tv;

import android.os.RemoteException;

/**
 * Reports that a recording is in progress and its recorded-program row has been updated.
 */
public final class UpdateProgressAction implements Runnable {
    public final TvInputService.SessionWrapper session;

    public UpdateProgressAction(TvInputService.SessionWrapper session) {
        this.session = session;
    }

    @Override
    public void run() {
        // A RemoteException means the binder call failed; it is dropped, so run never throws it to
        // whatever executes this action.
        try {
            ServerSession serverSession = session.serverSession;
            if (serverSession != null) {
                serverSession.onSessionEvent(ServerSession.EVENT_RECORDING_PROGRESS, null);
            }
        } catch (RemoteException e) {
            // Ignored: the client is gone.
        }
    }
}
