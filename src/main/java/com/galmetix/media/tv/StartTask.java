package com.galmetix.media.tv;

import android.os.RemoteException;

import input.InputService;

public final class StartTask implements Runnable {
    public final TvInputService.SessionWrapper wrapper;

    public StartTask(InputService.InputSession wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        try {
            ServerSession serverSession = wrapper.serverSession;
            // Release only reaches a bound session; a remote failure is ignored and does not reach
            // the caller.
            if (serverSession != null) {
                serverSession.release();
            }
        } catch (RemoteException e) {
            // Ignored.
        }
    }
}
