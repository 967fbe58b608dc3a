/*
 * Captures an input id and state at construction and, when run, passes them to the
 * onInputStateChanged method of the callback inside the given holder.
 */
package com.galmetix.media.tv;

public final class InputStateChangedRunnable implements Runnable {
    public final TvInputServiceHost.InfoCallbackHolder callback;
    public final String inputId;
    public final int state;

    public InputStateChangedRunnable(TvInputServiceHost.InfoCallbackHolder callback, String inputId, int state) {
        this.callback = callback;
        this.inputId = inputId;
        this.state = state;
    }

    @Override
    public final void run() {
        callback.callback.onInputStateChanged(inputId, state);
    }

}
