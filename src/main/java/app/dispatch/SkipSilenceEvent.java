/*
 * Captures a state and a boolean and, when invoked, passes both to onSkipSilenceEnabledChanged of
 * the b_2 it is given.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class SkipSilenceEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final boolean enabled;

    @Override
    public final void invoke(Object opt) {
        ((b_2) opt).onSkipSilenceEnabledChanged(state, enabled);
    }

    public SkipSilenceEvent(b_2.a_2 state, boolean enabled) {
        this.state = state;
        this.enabled = enabled;
    }
}
