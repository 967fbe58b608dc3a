/*
 * Captures a state with a width and a height and, when invoked, passes them to
 * onSurfaceSizeChanged of the b_2 it is given, width first as the constructor takes them.
 */
package app.dispatch;

import app.dispatch.b_2;

public final class SurfaceSizeEvent implements p1.n_2.a_2 {
    public final b_2.a_2 state;
    public final int width;
    public final int height;

    @Override
    public final void invoke(Object opt) {
        final b_2 client = (b_2) opt;
        int width = this.width;
        int height = this.height;
        client.onSurfaceSizeChanged(state, width, height);
    }

    public SurfaceSizeEvent(b_2.a_2 state, int width, int height) {
        this.state = state;
        this.width = width;
        this.height = height;
    }
}
