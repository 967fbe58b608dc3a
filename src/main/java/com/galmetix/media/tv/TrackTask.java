/*
 * A Runnable that sends onTrackSelected with the track type and id through the session's callback.
 * It is skipped when no callback is set, and a RemoteException is ignored.
 */
package com.galmetix.media.tv;

import android.os.RemoteException;

/**
 * Reports the track of one type (0 audio, 1 video, 2 subtitle) now selected; a null id means none.
 */
public final class TrackTask implements Runnable {
    public final TvInputService.SessionWrapper session;
    public final int type;
    public final String trackId;

    public TrackTask(TvInputService.SessionWrapper session, int type, String trackId) {
        this.session = session;
        this.type = type;
        this.trackId = trackId;
    }

    @Override
    public void run() {
        try {
            // Local copy so the null check and the call use the same callback.
            ServerSession serverSession = session.serverSession;
            if (serverSession != null) {
                // The type and id are forwarded as given; Proxy2 writes the type before the id,
                // the order Stub reads them.
                serverSession.onTrackSelected(type, trackId);
            }
        } catch (RemoteException e) {
            // Ignored: the client is gone.
        }
    }
}
