/*
 * Runnable that reports a load start to the MediaSourceEventListener at this.a.this$0.h.
 */
package androidx.media3.exoplayer;

import android.util.Pair;

public final class i1_2 implements Runnable {
    public final n1_2.a_2 a;
    public final Pair b;
    public final source.LoadEventInfo c;
    public final source.MediaLoadData d;

    public i1_2(n1_2.a_2 forwardingListener, Pair eventParameters, source.LoadEventInfo loadEventInfo, source.MediaLoadData mediaLoadData) {
        this.a = forwardingListener;
        this.b = eventParameters;
        this.c = loadEventInfo;
        this.d = mediaLoadData;
    }

    @Override // java.lang.Runnable
    public final void run() {
        source.MediaSourceEventListener listener = this.a.this$0.h;
        Pair pair = this.b;
        // The Pair must hold an Integer window index first and a MediaPeriodId second, or the
        // casts throw.
        listener.onLoadStarted(((Integer) pair.first).intValue(), (source.MediaSource.MediaPeriodId) pair.second, this.c, this.d);
    }
}
