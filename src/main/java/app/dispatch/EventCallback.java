/*
 * Replays one of three player notifications to the b_2 passed to invoke, chosen by kind, with the
 * stored listenerData and a payload whose type depends on kind. The constructor takes kind last.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class EventCallback implements p1.n_2.a_2 {
    public final int kind;
    public final b_2.a_2 listenerData;
    public final Object payload;

    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            // Kind 0 expects a String payload, passed to onVideoDecoderReleased.
            case 0: {
                final b_2.a_2 tvTrackE = listenerData;
                final String name = (String) payload;
                ((b_2) opt).onVideoDecoderReleased(tvTrackE, name);
                return;
            }
            // Kind 1 expects an m1.m0_2 payload for onPlayerError.
            case 1: {
                final b_2.a_2 tvTrackE = listenerData;
                final m1.m0_2 playbackException = (m1.m0_2) payload;
                ((b_2) opt).onPlayerError(tvTrackE, playbackException);
                return;
            }
            // Every other kind, not just 2, treats the payload as v1.l_2.a_2 and calls
            // onAudioTrackReleased; a payload of the wrong type throws ClassCastException.
            default: {
                final b_2.a_2 tvTrackE = listenerData;
                final v1.l_2.a_2 audioTrackReleaseEventInfo = (v1.l_2.a_2) payload;
                ((b_2) opt).onAudioTrackReleased(tvTrackE, audioTrackReleaseEventInfo);
            }
        }
    }

    public EventCallback(b_2.a_2 listenerData, Object payload, int kind) {
        this.kind = kind;
        this.listenerData = listenerData;
        this.payload = payload;
    }
}
