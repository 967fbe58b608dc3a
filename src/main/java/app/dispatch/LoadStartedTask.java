/*
 * Serves two roles over three stored objects. As a p1.n_2.a_2 it forwards onLoadStarted to a b_2,
 * and as a k9.o.a_2 it runs SQL on the SQLiteDatabase it is applied to.
 */
package app.dispatch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.dispatch.b_2;

public final class LoadStartedTask implements p1.n_2.a_2, k9.o.a_2 {
    public final Object owner;
    public final Object createSql;
    public final Object query;

    @Override
    public final void invoke(Object opt) {
        final b_2.a_2 tvTrackE = (b_2.a_2) owner;
        final e2.k_2 loadEventInfo = (e2.k_2) createSql;
        final e2.n_2 mediaLoadData = (e2.n_2) query;
        ((b_2) opt).onLoadStarted(tvTrackE, loadEventInfo, mediaLoadData);
    }

    @Override
    public final Object apply(Object opt) {
        k9.o store = (k9.o) owner;
        String str1 = (String) createSql;
        String str2 = (String) query;
        SQLiteDatabase db = (SQLiteDatabase) opt;
        a9.b_2 encoding = k9.o.f;
        store.getClass();
        // The first statement runs before the raw query, so the query sees its effect; the cursor
        // then goes to k9.o.r with a new m0_2 built from the store.
        SQLiteStatement subline = db.compileStatement(str1);
        subline.execute();
        Cursor cursor = db.rawQuery(str2, null);
        k9.o.r(cursor, new androidx.media3.exoplayer.m0_2(store, 5));
        SQLiteStatement subline2 =
                db.compileStatement("DELETE FROM events WHERE num_attempts >= 16");
        subline2.execute();
        return null;
    }

    public LoadStartedTask(Object owner, Object createSql, Object query) {
        this.owner = owner;
        this.createSql = createSql;
        this.query = query;
    }
}
