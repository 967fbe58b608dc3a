/*
 * Event invoker that delivers a position discontinuity to a player listener twice, in order: first
 * the reason-only callback, then the one with old position, new position and reason.
 */
package androidx.media3.exoplayer;

public final class k0_2 implements util.ListenerSet.EventInvoker {
    public final int a;
    public final app.bundle.MediaPlayer.PositionInfo b;
    public final app.bundle.MediaPlayer.PositionInfo c;

    public k0_2(app.bundle.MediaPlayer.PositionInfo oldPosition, app.bundle.MediaPlayer.PositionInfo newPosition, int reason) {
        this.a = reason;
        this.b = oldPosition;
        this.c = newPosition;
    }

    @Override
    public final void invoke(final Object o) {
        final app.bundle.MediaPlayer.Listener listener = (app.bundle.MediaPlayer.Listener) o;
        listener.onPositionDiscontinuity(this.a);
        listener.onPositionDiscontinuity(this.b, this.c, this.a);
    }
}
