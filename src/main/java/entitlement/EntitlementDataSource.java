package entitlement;

import android.database.sqlite.SQLiteDatabase;

/**
 * The entitlement database helper and the database it currently has open (null while the screen
 * is paused).
 */
public final class EntitlementDataSource {
    public final EntitlementDbHelper dbHelper;
    public SQLiteDatabase database;

    public EntitlementDataSource(EntitlementDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
}
