/*
 * Media clock that reads position from a standalone fallback clock while e is true and from the
 * renderer clock in d otherwise. It keeps playback parameters in step between the two clocks.
 */
package androidx.media3.exoplayer;

public final class j_2 implements z0_2 {
    public s1_2 c;
    // Clock of the active renderer, if any.
    public z0_2 d;
    public boolean f;
    public final a_2 b;
    // Fallback clock used when no renderer clock is active.
    public final y1_2 a;
    // Whether positions are read from the fallback clock.
    public boolean e;

    public j_2(final a_2 listener, util.Clock clock) {
        this.b = listener;
        this.a = new y1_2(clock);
        // The fallback is selected from construction. getPositionUs reads d only when e is false,
        // so d must be set before e is cleared.
        this.e = true;
    }

    @Override
    public final long getPositionUs() {
        if (this.e) {
            return this.a.getPositionUs();
        }
        return this.d.getPositionUs();
    }

    @Override
    public final void setPlaybackParameters(app.bundle.PlaybackParameters playbackParameters) {
        if (this.d != null) {
            this.d.setPlaybackParameters(playbackParameters);
            // The values the renderer clock reports back, not the requested ones, are passed on to
            // the fallback clock, so both clocks hold the same parameters.
            playbackParameters = this.d.getPlaybackParameters();
        }
        this.a.setPlaybackParameters(playbackParameters);
    }

    @Override
    public final app.bundle.PlaybackParameters getPlaybackParameters() {
        final z0_2 rendererClock = this.d;
        if (rendererClock != null) {
            return rendererClock.getPlaybackParameters();
        }
        return this.a.e;
    }

    public interface a_2 {
    }
}
