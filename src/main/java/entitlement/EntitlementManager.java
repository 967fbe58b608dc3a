package entitlement;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.amazon.device.iap.model.Receipt;
import com.solrorio.tuner.amazon.iap.entitlement.EntitlementMainActivity;
import com.solrorio.tv.R;


/**
 * Keeps the Amazon entitlement receipts of the current user and shows on the entitlement screen
 * whether one is active. Nothing is active until the store reports a receipt.
 */
public final class EntitlementManager {
    public final EntitlementMainActivity activity;
    public final EntitlementDataSource dataSource;
    public String userId;

    public EntitlementManager(EntitlementMainActivity activity) {
        this.activity = activity;
        this.dataSource = new EntitlementDataSource(new EntitlementDbHelper(activity));
    }

    public void setUser(String userId) {
        this.userId = userId;
        refreshStatus();
    }

    /** Stores a receipt of the current user, then updates the screen. */
    public void handleReceipt(Receipt receipt) {
        if (receipt == null || (EntitlementSku.fromSku(receipt.getSku()) == null
                && EntitlementSku.fromSku(receipt.getTermSku()) == null)) {
            return;
        }
        SQLiteDatabase db = dataSource.database;
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put(EntitlementDbHelper.COLUMN_RECEIPT_ID, receipt.getReceiptId());
            values.put(EntitlementDbHelper.COLUMN_USER_ID, userId);
            values.put(EntitlementDbHelper.COLUMN_SKU, receipt.getSku());
            values.put(EntitlementDbHelper.COLUMN_CANCELED, receipt.isCanceled() ? 1 : 0);
            db.insertWithOnConflict(EntitlementDbHelper.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        refreshStatus();
    }

    /** True when the current user has a receipt that is not cancelled. */
    public boolean isActive() {
        SQLiteDatabase db = dataSource.database;
        if (db == null || userId == null) {
            return false;
        }
        try (Cursor cursor = db.query(EntitlementDbHelper.TABLE, new String[]{EntitlementDbHelper.COLUMN_RECEIPT_ID},
                EntitlementDbHelper.COLUMN_USER_ID + "=? AND " + EntitlementDbHelper.COLUMN_CANCELED + "=0",
                new String[]{userId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public void refreshStatus() {
        final boolean active = isActive();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.level2StatusText.setText(active ? R.string.level2_enabled : R.string.level2_disabled);
                activity.level2StatusText.setTextColor(active ? Color.GREEN : Color.GRAY);
            }
        });
    }

    /** Enables the buy button only when the store offers the entitlement. */
    public void setAvailable(final boolean available) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.buyLevel2Button.setEnabled(available);
            }
        });
    }
}
