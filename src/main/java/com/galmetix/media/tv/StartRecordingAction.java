/*
 * A Runnable that sends onTuned with the channel URI through the session's callback. It is skipped
 * when no callback is set, and a RemoteException is ignored.
 */
package com.galmetix.media.tv;

import android.net.Uri;
import android.os.RemoteException;

/**
 * Reports that a recording session is tuned to the channel and ready to record.
 */
public final class StartRecordingAction implements Runnable {
    public final TvInputService.SessionWrapper session;
    public final Uri channelUri;

    public StartRecordingAction(TvInputService.SessionWrapper session, Uri channelUri) {
        this.session = session;
        this.channelUri = channelUri;
    }

    @Override
    public void run() {
        try {
            // Local copy so the null check and the call use the same callback.
            ServerSession serverSession = session.serverSession;
            if (serverSession != null) {
                serverSession.onTuned(channelUri);
            }
        } catch (RemoteException e) {
            // Ignored: the client is gone.
        }
    }
}
