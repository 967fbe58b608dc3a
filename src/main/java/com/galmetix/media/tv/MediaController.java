/*
 * Runnable that reports an error to the wrapper's bound server session as an "error" session
 * event, with the code and message in a bundle under the keys "code" and "message". Nothing is
 * sent while no session is bound, and a failed remote call is dropped.
 */
package com.galmetix.media.tv;

import android.os.Bundle;
import android.os.RemoteException;

import app.playback.TvInputSessionImpl;

public final class MediaController implements Runnable {
    public final TvInputService.SessionWrapper wrapper;

    public final int code;

    public final String message;

    public MediaController(TvInputSessionImpl wrapper, int code, String message) {
        this.wrapper = wrapper;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            ServerSession serverSession = wrapper.serverSession;
            if (serverSession != null) {
                Bundle args = new Bundle();
                args.putInt("code", code);
                args.putString("message", message);
                serverSession.onSessionEvent("error", args);
            }
        } catch (RemoteException e) {
            // Ignored.
        }
    }
}
