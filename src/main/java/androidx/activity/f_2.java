package androidx.activity;

import app.function.Func0;

/**
 * Adapts ComponentActivity.f to Func0; each invoke() calls it again, with no caching.
 */
public final class f_2 implements Func0 {
    public final ComponentActivity a;

    public f_2(ComponentActivity activity) {
        this.a = activity;
    }

    @Override
    public final Object invoke() {
        return ComponentActivity.f(this.a);
    }
}
