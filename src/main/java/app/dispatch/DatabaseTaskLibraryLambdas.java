// First-commit text of DatabaseTask as R8 had merged it: the project callbacks, which DatabaseTask
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.dispatch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import app.billing.PremiumManager;
import app.playlist.PrefsHelper;
import prefs.PrefsContract;
import app.dispatch.b_2;

/**
 * Each interface method reads first and second with its own casts, so an instance works only
 * through the methods whose casts match what it was built with; a wrong pairing throws
 * ClassCastException when that method is called.
 */
public final class DatabaseTaskLibraryLambdas
        implements p1.n_2.a_2,
        h2.j_2.g_2.a_2,
        g4.b_2,
        k9.o.a_2 {
    /**
     * Read only by invoke to choose its branch; the other methods ignore it.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Builds one h2.j_2.f_2 per index from 0 up to tg.a, each with its own trackScores entry plus
     * the shared count, tg, first and second. For tg.a of 3 the list holds three entries built
     * with trackScores[0] to trackScores[2], so trackScores must be at least tg.a long.
     */
    @Override
    public final ImmutableList a(int count, m1.v0_2 tg, int[] trackScores) {
        h2.j_2.c_2 param = (h2.j_2.c_2) first;
        String prefLanguage = (String) second;
        Ordering<Integer> ordering = h2.j_2.k;
        ImmutableList.Builder<h2.j_2.f_2> list = ImmutableList.builder();
        for (int i1 = 0; i1 < tg.a; ++i1) {
            list.add(
                    new h2.j_2.f_2(count, tg, i1, param, trackScores[i1],
                            prefLanguage));
        }
        return list.build();
    }

    /**
     * opt must be a b_2. Kind 0 passes the Exception in second to onDrmSessionManagerError, and
     * every other kind passes second as an e2.n_2 to onDownstreamFormatChanged.
     */
    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            case 0: {
                final b_2.a_2 tvTrackE = (b_2.a_2) first;
                final Exception e = (Exception) second;
                ((b_2) opt).onDrmSessionManagerError(tvTrackE, e);
                return;
            }
            default: {
                final b_2.a_2 tvTrackE = (b_2.a_2) first;
                final e2.n_2 loadData = (e2.n_2) second;
                ((b_2) opt).onDownstreamFormatChanged(tvTrackE, loadData);
            }
        }
    }

    /**
     * Only when result.a is 0 does it set ctv.premium to true and ctv.vat to 0, each through its
     * own editor, and then notify PremiumManager's listener. An exception while writing is
     * printed, and the listener is still called.
     */
    @Override
    public final void b() {
        com.android.billingclient.api.c_2 result = (com.android.billingclient.api.c_2) first;
        Context context = (Context) second;
        if (result.a == 0) {
            try {
                PrefsContract.PreferencesEditorImpl editorInt =
                        (PrefsContract.PreferencesEditorImpl) PrefsHelper.getPreferences(context)
                                .edit();
                editorInt.putBoolean("ctv.premium", true);
                editorInt.apply();
                PrefsContract.PreferencesEditorImpl editorInt2 =
                        (PrefsContract.PreferencesEditorImpl) PrefsHelper.getPreferences(context)
                                .edit();
                editorInt2.putInt("ctv.vat", 0);
                editorInt2.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The static listener is read once into a local, so the null check and the call use
            // the same object.
            PremiumManager.PremiumListener listener = PremiumManager.purchaseListener;
            if (listener != null) {
                listener.onPurchaseResult(result.a, true);
            }
        }
    }

    /**
     * Returns FALSE without querying when k9.o.i gives null. Otherwise it returns TRUE exactly
     * when events has a row whose context_id equals that value; LIMIT 1 keeps the read to at most
     * one row.
     */
    @Override
    public final Object apply(Object opt) {
        k9.o store = (k9.o) first;
        d9.m_2 backendName = (d9.m_2) second;
        SQLiteDatabase db = (SQLiteDatabase) opt;
        a9.b_2 encoding = k9.o.f;
        // getClass() throws NullPointerException here if first is null, before any database work
        // starts.
        store.getClass();
        Long aL = k9.o.i(db, backendName);
        Boolean exists;
        if (aL == null) {
            exists = Boolean.FALSE;
        } else {
            Cursor cursor = store
                    .h()
                    .rawQuery(
                            "SELECT 1 FROM events WHERE context_id = ? LIMIT 1",
                            new String[]{aL.toString()});
            // The finally block closes the cursor even when moveToNext throws.
            try {
                exists = cursor.moveToNext();
            } finally {
                cursor.close();
            }
        }
        return exists;
    }

    public DatabaseTaskLibraryLambdas(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
