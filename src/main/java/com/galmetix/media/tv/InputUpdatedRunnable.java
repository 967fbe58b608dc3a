/*
 * Captures an input id at construction and, when run, passes it to the onInputUpdated method of
 * the callback inside the given holder.
 */
package com.galmetix.media.tv;

public final class InputUpdatedRunnable implements Runnable {
    public final TvInputServiceHost.InfoCallbackHolder callback;
    public final String inputId;

    public InputUpdatedRunnable(TvInputServiceHost.InfoCallbackHolder callback, String inputId) {
        this.callback = callback;
        this.inputId = inputId;
    }

    @Override
    public final void run() {
        callback.callback.onInputUpdated(inputId);
    }

}
