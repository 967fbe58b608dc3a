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
            // Without a bound session the stop is skipped; a failed remote call is swallowed as
            // well.
            if (serverSession != null) {
                serverSession.stop();
            }
        } catch (RemoteException e) {
            // Ignored.
        }
    }
}
