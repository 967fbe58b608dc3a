package com.galmetix.media.tv;

import android.os.RemoteException;

import android.media.tv.TvContentRating;

public final class EventTask implements Runnable {
    public final TvInputService.SessionWrapper wrapper;

    public final TvContentRating event;

    public EventTask(TvInputService.SessionWrapper wrapper, TvContentRating event) {
        this.wrapper = wrapper;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            ServerSession serverSession = wrapper.serverSession;
            // Only the flattened rating crosses to the session; nothing is sent while unbound, and a
            // failed remote call is dropped.
            if (serverSession != null) {
                serverSession.onContentBlocked(event.flattenToString());
            }
        } catch (RemoteException e) {
            // Ignored.
        }
    }
}
