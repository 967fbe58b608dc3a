/*
 * Holds the billing client for the premium product, the premium flag and the static licenseKey
 * string that the premium listeners pass to z.m0 with each purchase. The constructor assembles
 * licenseKey from decoded pieces and z values, then builds a client whose purchase updates go to
 * PremiumPurchaseListener. PremiumRefresher sets the premium flag after each connection.
 */
package app.billing;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.activity.z;

import com.solrorio.tuner.util.AppUtils;

import java.util.ArrayList;

public final class PremiumManager {

    public interface PremiumListener {
        void onPurchaseResult(int result, boolean status);
    }

    /**
     * Product ids accepted as premium; a purchase matches when its first product id is in this
     * list.
     */
    public static final ArrayList premiumKeys = new ArrayList<>();

    static {
        premiumKeys.add("ctv.premium");
    }

    /**
     * Written by PremiumRefresher, which resets it to false at each setup result and sets it true
     * only through a passing owned purchase or the stored fallback.
     */
    public boolean premium;
    /**
     * Static, so one listener receives results for every PremiumManager; users must null-check it,
     * as PremiumPurchaseListener does.
     */
    public static PremiumListener purchaseListener;
    public final Context context;
    public final com.android.billingclient.api.BillingClient billingClient;
    /**
     * Static and overwritten by each constructor, so the most recently built instance sets it for
     * all readers.
     */
    public static String licenseKey = "";

    public PremiumManager(ContextWrapper context) {
        this.premium = false;
        this.context = context;
        // Five pieces are joined with four "/" separators; pieces a, b, c, d and e give a/b/c/d/e.
        licenseKey = AppUtils.decodeBase64("TUlJQsrpOH9MT2mnbHikFcm1DKLILFKHKGONE1QCEYMPLJgHQ0uWY3NCPBIdBtV7ASapBCi1s3wMRJAUaOSnJ2aaE5QhMWamc4ENOivQXLpFZITJXM")
                + "/"
                + z.X()
                + "/"
                + AppUtils.decodeBase64("aW5jWStqYm8yckRneDZGOVdCVHp1TlZMdWRGMGluRzAzdWNVUEJPTjk0cFhYVnIxbkJsaTJpbjM0dEoyNVZBOWsya04zWldQb2dtTUNUdWFlaHRtNGpWenF6Sk5pNjhsUUNCZ1A5VVl3UkVYdTZOcWllVWZRMkNCdUIxeTBVa1oxNW9wdzBzRmdMQXpXZlZRSytyMw")
                + "/"
                + z.Y()
                + "/"
                + z.Z();
        PremiumPurchaseListener updateListener = new PremiumPurchaseListener(this, context);
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = com.android.billingclient.api.BillingClient.newBuilder(context).setListener(updateListener).enablePendingPurchases().build();
    }
}
