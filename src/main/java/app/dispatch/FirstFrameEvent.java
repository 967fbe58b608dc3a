/*
 * Captures a state, an untyped payload and a timestamp and, when invoked, passes all three
 * unchanged to onRenderedFirstFrame of the b_2 it is given; the payload is never cast here.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class FirstFrameEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final Object payload;
    public final long timestamp;

    @Override
    public final void invoke(Object opt) {
        final b_2 client = (b_2) opt;
        client.onRenderedFirstFrame(state, payload, timestamp);
    }

    public FirstFrameEvent(b_2.a_2 state, Object payload, long timestamp) {
        this.state = state;
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
