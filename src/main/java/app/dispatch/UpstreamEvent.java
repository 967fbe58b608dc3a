/*
 * Sends one of three payload-carrying notifications to the b_2 given to invoke, chosen by kind.
 * The constructor takes kind last.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class UpstreamEvent implements p1.n_2.a_2 {
    public final int kind;
    public final b_2.a_2 state;
    public final Object payload;

    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            // Kind 0 needs an e2.n_2 payload for onUpstreamDiscarded.
            case 0: {
                final b_2.a_2 tvTrackE = state;
                final e2.n_2 loadData = (e2.n_2) payload;
                ((b_2) opt).onUpstreamDiscarded(tvTrackE, loadData);
                return;
            }
            // Kind 1 needs an Exception payload for onVideoCodecError.
            case 1: {
                final b_2.a_2 tvTrackE = state;
                final Exception e = (Exception) payload;
                ((b_2) opt).onVideoCodecError(tvTrackE, e);
                return;
            }
            // Every other kind casts the payload to v1.l_2.a_2 for onAudioTrackInitialized; a
            // payload of the wrong type throws ClassCastException.
            default: {
                final b_2.a_2 tvTrackE = state;
                final v1.l_2.a_2 audioTrackConfig = (v1.l_2.a_2) payload;
                ((b_2) opt).onAudioTrackInitialized(tvTrackE, audioTrackConfig);
            }
        }
    }

    public UpstreamEvent(b_2.a_2 state, Object payload, int kind) {
        this.kind = kind;
        this.state = state;
        this.payload = payload;
    }
}
