package com.galmetix.media.tv;

import android.os.RemoteException;


public final class StartTask implements Runnable {
    public final TvInputService.SessionWrapper wrapper;

    public StartTask(TvInputService.SessionWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        try {
            ServerSession serverSession = wrapper.serverSession;
            // A new tune starts: the video is unavailable until the player has data. Only a bound
            // session is told; a remote failure is ignored and does not reach the caller.
            if (serverSession != null) {
                serverSession.onVideoUnavailable(ServerSession.VIDEO_UNAVAILABLE_REASON_TUNING);
            }
        } catch (RemoteException e) {
            // Ignored.
        }
    }
}
