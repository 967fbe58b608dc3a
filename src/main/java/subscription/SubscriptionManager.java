package subscription;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.amazon.device.iap.model.Receipt;
import com.solrorio.tuner.amazon.iap.subscription.SubscriptionMainActivity;
import com.solrorio.tv.R;

import storage.DatabaseHolder;

/**
 * Keeps the Amazon subscription receipts of the current user and shows on the subscription screen
 * whether one is active. Nothing is active until the store reports a receipt.
 */
public final class SubscriptionManager {
    public final SubscriptionMainActivity activity;
    public final DatabaseHolder dataSource;
    public String userId;

    public SubscriptionManager(SubscriptionMainActivity activity) {
        this.activity = activity;
        this.dataSource = new DatabaseHolder(new SubscriptionDbHelper(activity));
    }

    public void setUser(String userId) {
        this.userId = userId;
        refreshStatus();
    }

    /** Stores a receipt of the current user, then updates the screen. */
    public void handleReceipt(Receipt receipt) {
        if (receipt == null || (SubscriptionSku.fromSku(receipt.getSku()) == null
                && SubscriptionSku.fromSku(receipt.getTermSku()) == null)) {
            return;
        }
        SQLiteDatabase db = dataSource.database;
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put(SubscriptionDbHelper.COLUMN_RECEIPT_ID, receipt.getReceiptId());
            values.put(SubscriptionDbHelper.COLUMN_USER_ID, userId);
            values.put(SubscriptionDbHelper.COLUMN_SKU, receipt.getSku());
            values.put(SubscriptionDbHelper.COLUMN_CANCELED, receipt.isCanceled() ? 1 : 0);
            db.insertWithOnConflict(SubscriptionDbHelper.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        refreshStatus();
    }

    /** True when the current user has a receipt that is not cancelled. */
    public boolean isActive() {
        SQLiteDatabase db = dataSource.database;
        if (db == null || userId == null) {
            return false;
        }
        try (Cursor cursor = db.query(SubscriptionDbHelper.TABLE, new String[]{SubscriptionDbHelper.COLUMN_RECEIPT_ID},
                SubscriptionDbHelper.COLUMN_USER_ID + "=? AND " + SubscriptionDbHelper.COLUMN_CANCELED + "=0",
                new String[]{userId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public void refreshStatus() {
        final boolean active = isActive();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.magazineStatusText.setText(active ? R.string.subscription_enabled : R.string.subscription_disabled);
                activity.magazineStatusText.setTextColor(active ? Color.GREEN : Color.GRAY);
            }
        });
    }

    /** Enables the subscribe button only when the store offers the subscription. */
    public void setAvailable(final boolean available) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.buyMagazineButton.setEnabled(available);
            }
        });
    }
}
