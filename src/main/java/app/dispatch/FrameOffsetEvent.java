/*
 * Replays a frame-processing offset to onVideoFrameProcessingOffset of the b_2 given to invoke.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class FrameOffsetEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final long timestamp;
    public final int index;

    @Override
    public final void invoke(Object opt) {
        final b_2 client = (b_2) opt;
        final long timestamp = this.timestamp;
        final int index = this.index;
        client.onVideoFrameProcessingOffset(state, timestamp, index);
    }

    /**
     * The constructor takes index before timestamp, while the callback receives timestamp before
     * index; callers must keep to this order.
     */
    public FrameOffsetEvent(b_2.a_2 state, int index, long timestamp) {
        this.state = state;
        this.timestamp = timestamp;
        this.index = index;
    }
}
