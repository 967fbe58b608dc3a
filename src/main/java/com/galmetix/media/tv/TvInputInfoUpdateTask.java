/*
 * Runnable that, when run, passes its stored TvInputInfo to onTvInputInfoUpdated on the holder's
 * callback, on whichever thread runs it.
 */
package com.galmetix.media.tv;

import tvinput.TvInputInfo;

public final class TvInputInfoUpdateTask implements Runnable {
    public final TvInputServiceHost.InfoCallbackHolder callback;
    public final TvInputInfo info;

    public TvInputInfoUpdateTask(TvInputServiceHost.InfoCallbackHolder callback, TvInputInfo info) {
        this.callback = callback;
        this.info = info;
    }

    @Override
    public final void run() {
        this.callback.callback.onTvInputInfoUpdated(this.info);
    }
}
