package com.galmetix.media.tv;

import android.os.RemoteException;

import event.TvEvent;

public final class EventTask implements Runnable {
    public final TvInputService.SessionWrapper wrapper;

    public final TvEvent event;

    public EventTask(TvInputService.SessionWrapper wrapper, TvEvent event) {
        this.wrapper = wrapper;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            ServerSession serverSession = wrapper.serverSession;
            // Only the event payload crosses to the session; nothing is sent while unbound, and a
            // failed remote call is dropped.
            if (serverSession != null) {
                serverSession.notifyEvent(event.getPayload());
            }
        } catch (RemoteException e) {
            // Ignored.
        }
    }
}
