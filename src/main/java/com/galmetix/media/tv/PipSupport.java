/*
 * Runnable that signals a start to the handler's session callback through onStart, with the
 * callback looked up only when the task runs.
 */
package com.galmetix.media.tv;

import android.net.Uri;

/**
 * Command task.
 */
public final class PipSupport implements Runnable {
    public final TvInputServiceHost.HostHandler host;


    public PipSupport(TvInputServiceHost.HostHandler host, Uri uri) {
        this.host = host;
    }

    @Override
    public void run() {
        TvInputServiceHost.SessionCallback callback = host.sessionCallback;
        callback.onStart();
    }
}
