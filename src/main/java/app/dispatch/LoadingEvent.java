/*
 * Replays a boolean player change to the b_2 given to invoke. Kind 0 calls onLoadingChanged and
 * then onIsLoadingChanged with the same flag, and every other kind calls onShuffleModeChanged. The
 * constructor takes kind last.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class LoadingEvent implements p1.n_2.a_2 {
    public final int kind;
    public final b_2.a_2 state;
    public final boolean flag;

    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            case 0: {
                final b_2 tvEx = (b_2) opt;
                tvEx.onLoadingChanged(state, flag);
                tvEx.onIsLoadingChanged(state, flag);
                return;
            }
            default:
                ((b_2) opt).onShuffleModeChanged(state, flag);
        }
    }

    public LoadingEvent(b_2.a_2 state, boolean flag, int kind) {
        this.kind = kind;
        this.state = state;
        this.flag = flag;
    }
}
