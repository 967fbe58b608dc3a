/*
 * Captures a state and a position in milliseconds and, when invoked, hands both to
 * onAudioPositionAdvancing of the b_2 it is given.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class AudioPositionEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final long positionMs;

    @Override
    public final void invoke(Object opt) {
        ((b_2) opt).onAudioPositionAdvancing(state, positionMs);
    }

    public AudioPositionEvent(b_2.a_2 state, long positionMs) {
        this.state = state;
        this.positionMs = positionMs;
    }
}
