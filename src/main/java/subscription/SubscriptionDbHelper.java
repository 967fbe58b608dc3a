/*
 * Defines a store screen's receipts table, with one row per receipt id holding its user, SKU and a
 * 0/1 cancel flag. The caller gives the database name, so each screen keeps its own file.
 */
package subscription;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of the Amazon receipts seen on this device, one database per store screen.
 */
public final class SubscriptionDbHelper extends SQLiteOpenHelper {
    public static final String TABLE = "receipts";
    public static final String COLUMN_RECEIPT_ID = "receipt_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_SKU = "sku";
    public static final String COLUMN_CANCELED = "canceled";

    public SubscriptionDbHelper(Context context, String name) {
        // Schema version 1, with no cursor factory.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // receipt_id is the primary key, so SubscriptionManager's CONFLICT_REPLACE insert
        // overwrites a receipt seen again, e.g. once it is cancelled, instead of adding a second
        // row.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_RECEIPT_ID + " TEXT PRIMARY KEY, "
                + COLUMN_USER_ID + " TEXT, " + COLUMN_SKU + " TEXT, " + COLUMN_CANCELED + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
