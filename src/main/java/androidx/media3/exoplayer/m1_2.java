/*
 * Defers a load-error report as a Runnable: it holds load info, media load data, an IOException, a
 * boolean and two untyped slots whose meaning depends on kind. Kind 0 splits a Pair into its
 * Integer and MediaPeriodId halves and forwards everything to o on field h of an n1_2.a_2's outer
 * instance. Any other kind calls loadError on a MediaSourceEventDispatcher, taking the index and
 * period id from a listener entry instead.
 */
package androidx.media3.exoplayer;

import android.util.Pair;

import app.events.LoadEventInfo;
import app.events.MediaLoadData;
import app.events.MediaSource;
import app.events.MediaSourceEventDispatcher;

import java.io.IOException;

public final class m1_2 implements Runnable {
    public final int a;
    public final Object f;
    public final Object g;
    /**
     * Fields b to e feed both kinds unchanged; only f and g are cast differently per kind.
     */
    public final LoadEventInfo b;
    public final MediaLoadData c;
    public final IOException d;
    public final boolean e;

    public m1_2(Object first, Object second, LoadEventInfo loadData,
                MediaLoadData mediaLoadData, IOException error,
                boolean flag, int kind) {
        this.a = kind;
        this.f = first;
        this.g = second;
        this.b = loadData;
        this.c = mediaLoadData;
        this.d = error;
        this.e = flag;
    }

    @Override
    public final void run() {
        int localKind = this.a;
        Object second = this.g;
        Object first = this.f;

        switch (localKind) {
            case 0: {
                n1_2.a_2 target = (n1_2.a_2) first;
                Pair<Integer, MediaSource.MediaPeriodId> mediaPeriodId = (Pair<Integer, MediaSource.MediaPeriodId>) second;

                LoadEventInfo loadInfo = this.b;
                MediaLoadData loadData = this.c;
                IOException loadError = this.d;
                boolean cancelled = this.e;

                target.this$0.h.o(mediaPeriodId.first, mediaPeriodId.second, loadInfo, loadData, loadError, cancelled);
                return;
            }
            default: {
                // In this branch the first slot holds the listener entry and the second the
                // dispatcher, and the entry supplies the index and period id that kind 0 reads
                // from the Pair.
                MediaSourceEventDispatcher.ListenerEntry entry = (MediaSourceEventDispatcher.ListenerEntry) first;
                MediaSourceEventDispatcher dispatcher = (MediaSourceEventDispatcher) second;

                LoadEventInfo loadInfo = this.b;
                MediaLoadData loadData = this.c;
                IOException loadError = this.d;
                boolean cancelled = this.e;

                dispatcher.loadError(entry.windowIndex, entry.mediaPeriodId, loadInfo, loadData, loadError, cancelled);
            }
        }
    }
}
