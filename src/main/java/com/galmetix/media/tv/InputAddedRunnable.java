/*
 * Holds an input id and a callback holder so that run(), on whichever thread runs it, calls the
 * holder's callback onInputAdded with that id.
 */
package com.galmetix.media.tv;

public final class InputAddedRunnable implements Runnable {
    public final TvInputServiceHost.InfoCallbackHolder owner;

    public final String inputId;

    public InputAddedRunnable(TvInputServiceHost.InfoCallbackHolder owner, String inputId) {
        this.owner = owner;
        this.inputId = inputId;
    }

    @Override
    public void run() {
        owner.callback.onInputAdded(inputId);
    }
}
