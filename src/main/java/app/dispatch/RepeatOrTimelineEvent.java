/*
 * Sends an int-valued player change to the b_2 given to invoke. Kind 0 calls onRepeatModeChanged
 * and any other kind calls onTimelineChanged, each with the stored state and value. The
 * constructor takes kind last.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class RepeatOrTimelineEvent implements p1.n_2.a_2 {
    public final int kind;
    public final b_2.a_2 state;
    public final int value;

    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            case 0:
                ((b_2) opt).onRepeatModeChanged(state, value);
                return;
            default:
                ((b_2) opt).onTimelineChanged(state, value);
        }
    }

    public RepeatOrTimelineEvent(b_2.a_2 state, int value, int kind) {
        this.kind = kind;
        this.state = state;
        this.value = value;
    }
}
