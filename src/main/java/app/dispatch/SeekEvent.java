/*
 * Sends a state-only notification to the b_2 given to invoke. Kind 0 calls onDrmKeysLoaded and any
 * other kind calls onSeekStarted. The constructor takes kind last.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class SeekEvent implements p1.n_2.a_2 {
    public final int kind;
    public final b_2.a_2 state;

    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            case 0:
                ((b_2) opt).onDrmKeysLoaded(state);
                return;
            default:
                ((b_2) opt).onSeekStarted(state);
        }
    }

    public SeekEvent(b_2.a_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }
}
