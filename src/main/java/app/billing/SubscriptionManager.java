/*
 * Holds the billing client, the subscription id list, the key used in purchase checks and the
 * in-memory subscribed flag shared with PurchaseUpdateHandler and SubscriptionChecker.
 * Constructing it fills the static licenseKey and builds a billing client whose purchase updates
 * go to a PurchaseUpdateHandler. saveSubscriptionState persists a flag under "sub.ctv.month" only
 * when it differs from the stored value.
 */
package app.billing;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.activity.z;

import com.solrorio.tuner.util.AppUtils;

import java.util.ArrayList;

import app.playlist.PrefsHelper;

import prefs.PrefsContract;

/**
 * Basic in-app billing manager.
 *
 */
public final class SubscriptionManager {
    /**
     * Static, so each new manager overwrites it; until a constructor runs it holds the value set
     * in the static block.
     */
    public static String licenseKey;
    public static final ArrayList<String> subscriptionSkus;
    public final Context context;
    public boolean subscribed = false;
    public final com.android.billingclient.api.BillingClient billingClient;
    /**
     * Handlers skip notification when this is null and otherwise cast it to PurchaseFragment.
     */
    public SubscriptionListener listener;

    static {
            licenseKey = "";
            subscriptionSkus = new ArrayList<>();
            subscriptionSkus.add("sub.ctv.month");
            subscriptionSkus.add("sub.ctv.year");
    }

    public SubscriptionManager(ContextWrapper context) {
        this.context = context;
        // Assembled from two decoded segments and the results of z.X, z.Y and z.Z, joined by
        // slashes.
        licenseKey = AppUtils.decodeBase64("TUlJQsrpOH9MT2mnbHikFcm1DKLILFKHKGONE1QCEYMPLJgHQ0uWY3NCPBIdBtV7ASapBCi1s3wMRJAUaOSnJ2aaE5QhMWamc4ENOivQXLpFZITJXM")
                + "/" + z.X() + "/"
                + AppUtils.decodeBase64("aW5jWStqYm8yckRneDZGOVdCVHp1TlZMdWRGMGluRzAzdWNVUEJPTjk0cFhYVnIxbkJsaTJpbjM0dEoyNVZBOWsya04zWldQb2dtTUNUdWFlaHRtNGpWenF6Sk5pNjhsUUNCZ1A5VVl3UkVYdTZOcWllVWZRMkNCdUIxeTBVa1oxNW9wdzBzRmdMQXpXZlZRSytyMw")
                + "/" + z.Y() + "/" + z.Z();
        PurchaseUpdateHandler pud = new PurchaseUpdateHandler(this,context);
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // Pending purchases are enabled, and every purchase update is routed to the handler
        // created above.
        this.billingClient = com.android.billingclient.api.BillingClient.newBuilder(context).setListener(pud).enablePendingPurchases().build();
    }

    public static void saveSubscriptionState(SubscriptionManager manager, boolean subscribed) {
        boolean saved = false;
        Context contex = manager.context;
        try {
                // A failed read returns without writing, so a preference error leaves the stored
                // flag as it was.
                saved = PrefsHelper.getPrefs(contex).getBoolean("sub.ctv.month", false);
        } catch (final Exception e) {
                e.printStackTrace();
                return;
        }
        // Equal values write nothing; for example, a stored true with subscribed true skips the
        // edit.
        if (subscribed != saved) {
                try {
                        PrefsContract.Editor eds = (PrefsContract.Editor) PrefsHelper.getPrefs(contex).edit();

                        eds.putBoolean("sub.ctv.month", subscribed);
                        eds.apply();
                } catch (final Exception e) {
                        e.printStackTrace();
                }
        }
    }

    public interface SubscriptionListener {
    }

}
