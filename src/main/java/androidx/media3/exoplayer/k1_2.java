/*
 * Runnable that reports a DRM session acquisition with the stored state to the
 * DrmSessionEventListener at this.a.this$0.h. It unpacks the window index and media period id from
 * the Pair.
 */
package androidx.media3.exoplayer;

import android.util.Pair;

public final class k1_2 implements Runnable {
    public final n1_2.a_2 a;
    public final Pair b;
    public final int c;

    public k1_2(n1_2.a_2 forwardingListener, Pair eventParameters, int state) {
        this.a = forwardingListener;
        this.b = eventParameters;
        this.c = state;
    }

    @Override
    public final void run() {
        drm.DrmSessionEventListener listener = this.a.this$0.h;
        Pair pair = this.b;
        listener.onDrmSessionAcquired(((Integer) pair.first).intValue(), (source.MediaSource.MediaPeriodId) pair.second, this.c);
    }
}
