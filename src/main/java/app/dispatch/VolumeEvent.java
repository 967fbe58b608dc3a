/*
 * Captures a state and a float volume and passes both to onVolumeChanged of the b_2 given to
 * invoke.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class VolumeEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final float volume;

    @Override
    public final void invoke(Object opt) {
        ((b_2) opt).onVolumeChanged(state, volume);
    }

    public VolumeEvent(b_2.a_2 state, float volume) {
        this.state = state;
        this.volume = volume;
    }
}
