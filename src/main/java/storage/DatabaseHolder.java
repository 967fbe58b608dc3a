/*
 * Pairs an open helper with a database handle opened from it. The handle is set and cleared
 * outside this class, and SubscriptionManager skips its database work while it is null.
 */
package storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An open helper and the database it currently has open (null while the screen is paused).
 */
public final class DatabaseHolder {
    public final SQLiteOpenHelper helper;
    public SQLiteDatabase database;

    public DatabaseHolder(SQLiteOpenHelper helper) {
        this.helper = helper;
    }
}
