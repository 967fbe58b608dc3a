/*
 * Runnable that reports a disconnect to the handler's session callback, which is read when the
 * task runs rather than when it is built.
 */
package com.galmetix.media.tv;

public final class DisconnectTask implements Runnable {
    public final TvInputServiceHost.HostHandler host;

    public DisconnectTask(TvInputServiceHost.HostHandler host) {
        this.host = host;
    }

    @Override
    public void run() {
        TvInputServiceHost.SessionCallback callback = host.sessionCallback;
        callback.onDisconnected();
    }
}
