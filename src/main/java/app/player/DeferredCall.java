/*
 * Holds a listener, a position and an immediate flag in a Runnable. When run, it casts the
 * listener to RecordingSession and reports an interrupted recording, passing the position first
 * and then the flag.
 */
package app.player;

import app.playback.RecordingSession;

import app.playback.RecordingSession;

public final class DeferredCall
implements Runnable {
    public final boolean immediate;
    public final long position;
    public final SampleStream.Listener target;

    public DeferredCall(SampleStream.Listener listener, boolean immediate, long position) {
        this.target = listener;
        this.immediate = immediate;
        this.position = position;
    }

    @Override
    public void run() {
        ((RecordingSession)this.target).onRecordingInterrupted(this.position, this.immediate);
    }
}
