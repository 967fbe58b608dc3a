/*
 * Runnable carrying one position value, fixed at construction, to the handler's session callback
 * through onPosition; the callback is looked up only when the task runs.
 */
package com.galmetix.media.tv;

/**
 * Command task.
 */
public final class LivePositionTask implements Runnable {
    public final TvInputServiceHost.HostHandler host;

    public final long position;

    public LivePositionTask(TvInputServiceHost.HostHandler host, long position) {
        this.host = host;
        this.position = position;
    }

    @Override
    public void run() {
        TvInputServiceHost.SessionCallback callback = host.sessionCallback;
        callback.onPosition(position);
    }
}
