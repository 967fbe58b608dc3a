/*
 * Replays a position discontinuity to the b_2 given to invoke through both onPositionDiscontinuity
 * overloads. The reason-only overload is called first, then the one carrying the old and new
 * positions, and both get the same reason. The constructor takes the reason last.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class PositionDiscontinuityEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final int reason;
    public final m1.o0_2.d_2 oldPosition;
    public final m1.o0_2.d_2 newPosition;

    @Override
    public final void invoke(Object opt) {
        final b_2 client = (b_2) opt;
        final b_2.a_2 state = this.state;
        final int reason = this.reason;
        client.onPositionDiscontinuity(state, reason);
        client.onPositionDiscontinuity(state, oldPosition, newPosition, reason);
    }

    public PositionDiscontinuityEvent(b_2.a_2 state, m1.o0_2.d_2 oldPosition, m1.o0_2.d_2 newPosition, int reason) {
        this.state = state;
        this.reason = reason;
        this.oldPosition = oldPosition;
        this.newPosition = newPosition;
    }
}
