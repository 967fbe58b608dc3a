/*
 * Captures a bandwidth sample, an int bitrate plus elapsed milliseconds and a byte count, and
 * replays it to onBandwidthEstimate of the b_2 given to invoke in the order the constructor takes
 * it.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class BandwidthEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final int bitrate;
    public final long elapsedMs;
    public final long bytes;

    @Override
    public final void invoke(Object opt) {
        final b_2.a_2 state = this.state;
        final int bitrate = this.bitrate;
        final long elapsedMs = this.elapsedMs;
        final long bytes = this.bytes;
        ((b_2) opt).onBandwidthEstimate(state, bitrate, elapsedMs, bytes);
    }

    public BandwidthEvent(b_2.a_2 state, int bitrate, long elapsedMs, long bytes) {
        this.state = state;
        this.bitrate = bitrate;
        this.elapsedMs = elapsedMs;
        this.bytes = bytes;
    }
}
