package com.galmetix.media.tv;

import android.os.RemoteException;

public final class SessionTask implements Runnable {
    public final TvInputService.SessionWrapper wrapper;

    public SessionTask(TvInputService.SessionWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        try {
            ServerSession serverSession = wrapper.serverSession;
            // Buffering ended: the video is available again. Without a bound session nothing is
            // sent; a failed remote call is swallowed as well.
            if (serverSession != null) {
                serverSession.onVideoAvailable();
            }
        } catch (RemoteException e) {
            // Ignored.
        }
    }
}
