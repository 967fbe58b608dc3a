/*
 * Runnable that hands a host session to the handler's current session callback when run; a null
 * callback is skipped, and any exception from the callback is printed instead of reaching the
 * running thread.
 */
package com.galmetix.media.tv;

public final class ConnectTask implements Runnable {
    public final TvInputServiceHost.HostHandler host;

    public final TvInputServiceHost.HostSession hostSession;

    public ConnectTask(TvInputServiceHost.HostHandler host, TvInputServiceHost.HostSession hostSession) {
        this.host = host;
        this.hostSession = hostSession;
    }

    @Override
    public void run() {
        try {
            TvInputServiceHost.SessionCallback callback = host.sessionCallback;
            if (callback != null) {
                callback.onConnected(hostSession);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
