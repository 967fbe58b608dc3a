/*
 * Captures the four values of an audio underrun and, when invoked with a b_2, passes them
 * unchanged to its onAudioUnderrun in constructor order. The argument to invoke must be a b_2, or
 * the cast throws ClassCastException.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class AudioUnderrunEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final int bufferSize;
    public final long elapsedMs;
    public final long durationMs;

    @Override
    public final void invoke(Object opt) {
        final b_2.a_2 state = this.state;
        final int bufferSize = this.bufferSize;
        final long elapsedMs = this.elapsedMs;
        final long durationMs = this.durationMs;
        ((b_2) opt).onAudioUnderrun(state, bufferSize, elapsedMs, durationMs);
    }

    public AudioUnderrunEvent(b_2.a_2 state, int bufferSize, long elapsedMs, long durationMs) {
        this.state = state;
        this.bufferSize = bufferSize;
        this.elapsedMs = elapsedMs;
        this.durationMs = durationMs;
    }
}
