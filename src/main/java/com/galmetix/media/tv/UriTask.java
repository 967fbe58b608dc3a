/*
 * Runnable delivering a Uri, fixed at construction, to the handler's session callback through
 * onUri; the callback is read only when the task runs.
 */
package com.galmetix.media.tv;

import android.net.Uri;

/**
 * Command task.
 */
public final class UriTask implements Runnable {
    public final TvInputServiceHost.HostHandler host;

    public final Uri uri;

    public UriTask(TvInputServiceHost.HostHandler host, Uri uri) {
        this.host = host;
        this.uri = uri;
    }

    @Override
    public void run() {
        TvInputServiceHost.SessionCallback callback = host.sessionCallback;
        callback.onUri(uri);
    }
}
