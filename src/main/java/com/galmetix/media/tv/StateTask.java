/*
 * Runnable forwarding one state value, fixed at construction, to the handler's session callback
 * through onState when the task runs.
 */
package com.galmetix.media.tv;

public final class StateTask implements Runnable {
    public final TvInputServiceHost.HostHandler host;

    public final int state;

    public StateTask(TvInputServiceHost.HostHandler host, int state) {
        this.host = host;
        this.state = state;
    }

    @Override
    public void run() {
        TvInputServiceHost.SessionCallback callback = host.sessionCallback;
        callback.onState(state);
    }
}
