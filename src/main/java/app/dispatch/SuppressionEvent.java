/*
 * Captures a state and an int reason and passes them to onPlaybackSuppressionReasonChanged of the
 * b_2 given to invoke.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class SuppressionEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final int reason;

    @Override
    public final void invoke(Object opt) {
        ((b_2) opt).onPlaybackSuppressionReasonChanged(state, reason);
    }

    public SuppressionEvent(b_2.a_2 state, int reason) {
        this.state = state;
        this.reason = reason;
    }
}
