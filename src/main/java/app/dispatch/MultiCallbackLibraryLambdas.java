// First-commit text of MultiCallback as R8 had merged it: the project callbacks, which MultiCallback
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.dispatch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import app.billing.BillingManager;
import app.billing.PurchaseUpdateListener;
import app.playlist.PurchaseFragment2;
import app.dispatch.b_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Every method casts first and second to the types it needs, so an instance only works through the
 * methods that match what it was built with; a mismatch throws ClassCastException when called.
 */
public final class MultiCallbackLibraryLambdas
        implements p1.n_2.a_2,
        g4.b_2,
        l9.b_2.a_2,
        k9.o.a_2,
        Continuation {
    /**
     * Read only by invoke to pick the callback.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * opt must be a b_2. Kind 0 passes second as m1.n0_2 to onPlaybackParametersChanged, kind 1
     * passes it as an Exception to onAudioCodecError, and any other kind passes it as o1.b_2 to
     * onCues.
     */
    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            case 0: {
                final b_2.a_2 tvTrackE = (b_2.a_2) first;
                final m1.n0_2 parameters = (m1.n0_2) second;
                ((b_2) opt).onPlaybackParametersChanged(tvTrackE, parameters);
                return;
            }
            case 1: {
                final b_2.a_2 tvTrackE = (b_2.a_2) first;
                final Exception e = (Exception) second;
                ((b_2) opt).onAudioCodecError(tvTrackE, e);
                return;
            }
            default: {
                final b_2.a_2 tvTrackE = (b_2.a_2) first;
                final o1.b_2 cues = (o1.b_2) second;
                ((b_2) opt).onCues(tvTrackE, cues);
            }
        }
    }

    /**
     * Hands first, second and the finished task straight to ConfigFetchHandler.e and returns its
     * result.
     */
    @Override
    public final Object then(Task task) {
        return ConfigFetchHandler.e(
                (ConfigFetchHandler) first, (Map) second, task);
    }

    /**
     * Acts only when result.a is 0, and then only if the owner's callback is set. That callback
     * must be a PurchaseFragment2, because it is cast to one.
     */
    @Override
    public final void b() {
        com.android.billingclient.api.c_2 result = (com.android.billingclient.api.c_2) second;
        PurchaseUpdateListener listener = (PurchaseUpdateListener) first;
        // Throws NullPointerException at once if first is null.
        listener.getClass();
        int responseCode = result.a;
        if (responseCode == 0) {
            BillingManager.PurchaseCallback callback = listener.owner.listener;
            if (callback != null) {
                ((PurchaseFragment2) callback).showResult(responseCode, true);
            }
        }
    }

    @Override
    public final Object execute() {
        j9.j_2 staticSupportFragment = (j9.j_2) first;
        d9.m_2 requestMetaData = (d9.m_2) second;
        return staticSupportFragment.c.q(requestMetaData);
    }

    @Override
    public final Object apply(Object opt) {
        k9.o store = (k9.o) first;
        d9.m_2 backendName = (d9.m_2) second;
        SQLiteDatabase db = (SQLiteDatabase) opt;
        k9.e config = store.d;
        // config.c() caps the whole list: the first call asks for up to that many, and each later
        // a9.d_2 value other than backendName.d() asks only for what is still missing. With a cap
        // of 100 and 70 found first, the next call asks for 30, and once 100 are held the loop
        // stops.
        ArrayList<k9.i_2> eLs =
                store.l(db, backendName, config.c());
        for (a9.d_2 priority : a9.d_2.values()) {
            if (priority != backendName.d()) {
                int remaining = config.c() - eLs.size();
                if (remaining <= 0) break;
                ArrayList<k9.i_2> stored =
                        store.l(db, backendName.e(priority), remaining);
                eLs.addAll(stored);
            }
        }
        HashMap<Long, Set<k9.o.b_2>> metas = new HashMap<>();
        // Lists every b() value separated by commas, for example event_id IN (4,9,12) for three
        // entries.
        StringBuilder sb = new StringBuilder("event_id IN (");
        for (int i = 0; i < eLs.size(); i++) {
            sb.append(((k9.i_2) eLs.get(i)).b());
            if (i < eLs.size() - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        Cursor cursor = db.query(
                "event_metadata", new String[]{"event_id", "name", "value"}, sb.toString(), null, null,
                null, null);
        // metas goes to k9.o.r together with the cursor; the loop below merges whatever sets it
        // holds under each b() key.
        k9.o.r(cursor, new androidx.media3.exoplayer.q0_2(metas));
        // ListIterator.set swaps the entry just read for its rebuilt copy, so the list keeps its
        // order and size. Entries with no key in metas are left as they are.
        ListIterator<k9.i_2> iortn = eLs.listIterator();
        while (iortn.hasNext()) {
            k9.i_2 oEN = iortn.next();
            if (!metas.containsKey(oEN.b())) {
                continue;
            }
            d9.b_2.a_2 eB = oEN.a().i();
            for (k9.o.b_2 m : metas.get(oEN.b())) {
                eB.a(m.a, m.b);
            }
            iortn.set(
                    new k9.b_2(oEN.b(), oEN.c(), eB.b()));
        }
        return eLs;
    }

    public MultiCallbackLibraryLambdas(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
