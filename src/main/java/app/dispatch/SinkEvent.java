/*
 * Sends one of two payload-carrying notifications to the b_2 given to invoke, chosen by kind,
 * which the constructor takes last.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class SinkEvent implements p1.n_2.a_2 {
    public final int kind;
    public final b_2.a_2 state;
    public final Object payload;

    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            case 0: {
                final b_2.a_2 tvTrackE = state;
                // Kind 0 needs an Exception payload, passed to onAudioSinkError.
                final Exception e = (Exception) payload;
                ((b_2) opt).onAudioSinkError(tvTrackE, e);
                return;
            }
            default: {
                final b_2.a_2 tvTrackE = state;
                // Any other kind casts the payload to m1.g0_2 for onMediaMetadataChanged; a
                // payload of the wrong type throws ClassCastException.
                final m1.g0_2 mediaMetadata = (m1.g0_2) payload;
                ((b_2) opt).onMediaMetadataChanged(tvTrackE, mediaMetadata);
            }
        }
    }

    public SinkEvent(b_2.a_2 state, Object payload, int kind) {
        this.kind = kind;
        this.state = state;
        this.payload = payload;
    }
}
