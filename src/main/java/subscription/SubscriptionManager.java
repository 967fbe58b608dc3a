/*
 * Keeps a screen's store receipts in a local table and shows whether the current user has an
 * uncancelled one. The listener drives setUser, handleReceipt and setAvailable, and each change
 * ends in refreshStatus, which queries the table on the calling thread and posts the text change
 * to the UI thread. The handle in dataSource is set outside this class; while it is null, receipts
 * are dropped and the status reads inactive.
 */
package subscription;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.device.iap.model.Receipt;
import com.solrorio.tuner.amazon.iap.subscription.SubscriptionMainActivity;
import com.solrorio.tv.R;

import storage.DatabaseHolder;

import java.util.Collections;
import java.util.Set;

/**
 * Keeps the Amazon receipts of the current user for one store screen and shows there whether one
 * is active: the subscription screen here, the entitlement screen through EntitlementManager.
 * Nothing is active until the store reports a receipt.
 */
public class SubscriptionManager {
    public final Activity activity;
    public final DatabaseHolder dataSource;
    public final TextView statusText;
    public final Button buyButton;
    /**
     * String resource ids shown in statusText for the active and inactive states.
     */
    public final int enabledText;
    public final int disabledText;
    /** The SKUs whose receipts count on this screen. */
    public final Set<String> skus;
    /**
     * Set by setUser, and by the listener on purchase answers without a refresh. Null means no
     * known user, which makes isActive false.
     */
    public String userId;

    public SubscriptionManager(SubscriptionMainActivity activity) {
        // The subscription screen's setup: its own database file, status text and buy button, and
        // the single SKU of SubscriptionSku.MY_SUBS.
        this(activity, new SubscriptionDbHelper(activity, "amazon_subscriptions.db"), activity.magazineStatusText,
                activity.buyMagazineButton, R.string.subscription_enabled, R.string.subscription_disabled,
                Collections.singleton(SubscriptionSku.MY_SUBS.getSku()));
    }

    /**
     * Lets another store screen reuse the same receipt logic with its own helper, views, texts and
     * SKU set.
     */
    protected SubscriptionManager(Activity activity, SQLiteOpenHelper helper, TextView statusText, Button buyButton,
                                  int enabledText, int disabledText, Set<String> skus) {
        this.activity = activity;
        this.dataSource = new DatabaseHolder(helper);
        this.statusText = statusText;
        this.buyButton = buyButton;
        this.enabledText = enabledText;
        this.disabledText = disabledText;
        this.skus = skus;
    }

    public void setUser(String userId) {
        this.userId = userId;
        refreshStatus();
    }

    /** Stores a receipt of the current user, then updates the screen. */
    public void handleReceipt(Receipt receipt) {
        // A receipt counts when either its SKU or its term SKU is in the set. Any other receipt
        // returns here without refreshing the screen.
        if (receipt == null || (!skus.contains(receipt.getSku()) && !skus.contains(receipt.getTermSku()))) {
            return;
        }
        // When the database is not open, the receipt is not stored, but the screen is still
        // refreshed from what the table already holds.
        SQLiteDatabase db = dataSource.database;
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put(SubscriptionDbHelper.COLUMN_RECEIPT_ID, receipt.getReceiptId());
            // Stored under the user current when the receipt arrives, so the same receipt id
            // arriving under another user replaces the old row.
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
        // A single row of this user with canceled=0 is enough to count as active; the try block
        // closes the cursor.
        try (Cursor cursor = db.query(SubscriptionDbHelper.TABLE, new String[]{SubscriptionDbHelper.COLUMN_RECEIPT_ID},
                SubscriptionDbHelper.COLUMN_USER_ID + "=? AND " + SubscriptionDbHelper.COLUMN_CANCELED + "=0",
                new String[]{userId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public void refreshStatus() {
        // The query runs on the calling thread; only the view update is posted to the UI thread.
        final boolean active = isActive();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(active ? enabledText : disabledText);
                statusText.setTextColor(active ? Color.GREEN : Color.GRAY);
            }
        });
    }

    /** Enables the buy button only when the store offers one of the screen's SKUs. */
    public void setAvailable(final boolean available) {
        // Posted to the UI thread so that callers on any thread can change the button.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buyButton.setEnabled(available);
            }
        });
    }
}
