/*
 * Holds the billing client used for the contribution products, plus the static list of their
 * product ids. The constructor builds that client with a PurchaseUpdateListener, which reports
 * back through this object's listener field. startConnection must be called before any query or
 * purchase. The state listener passed to it, such as BillingSetupListener, which takes this
 * manager as owner, receives the setup result and starts the work from there.
 */
package app.billing;

import androidx.activity.z;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;

import com.solrorio.tuner.util.AppUtils;

import java.util.ArrayList;

public final class BillingManager {

    /**
     * Product ids that PurchaseUpdateListener and BillingSetupListener accept; a purchase whose
     * first product id is not listed here is ignored by both.
     */
    public static final ArrayList contributeSkus = new ArrayList<>();

    static {
        contributeSkus.add("ctv.contribute1");
        contributeSkus.add("ctv.contribute2");
        contributeSkus.add("ctv.contribute3");
        contributeSkus.add("ctv.contribute4");
    }

    public interface PurchaseCallback {
    }

    /**
     * Set from outside; PurchaseUpdateListener casts it to PurchaseFragment2 to show results and
     * skips the call while it is null.
     */
    public PurchaseCallback listener;
    public final BillingClient billingClient;

    public BillingManager(FragmentActivity context) {
        AppUtils.decodeBase64("TUlJQomxTE5NC7jknVmqVdp4YXBJHSGKOFPAB7NEABUYPQqOL1jAE3EQFMIrSvS6EVzuWSh3c6oPNKPPcWQwA0igG4WrIXhkd9PEDngUPOwVYHCILE");
        z.X();
        AppUtils.decodeBase64("aW5jWStqYm8yckRneDZGOVdCVHp1TlZMdWRGMGluRzAzdWNVUEJPTjk0cFhYVnIxbkJsaTJpbjM0dEoyNVZBOWsya04zWldQb2dtTUNUdWFlaHRtNGpWenF6Sk5pNjhsUUNCZ1A5VVl3UkVYdTZOcWllVWZRMkNCdUIxeTBVa1oxNW9wdzBzRmdMQXpXZlZRSytyMw");
        z.Y();
        z.Z();
        PurchaseUpdateListener updateListener = new PurchaseUpdateListener(this);
        if (context == null) {
            // A null context is rejected here, before the builder runs, so billingClient is never
            // built without one.
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // Pending purchases are enabled, so purchases may arrive in a state other than purchased;
        // the listeners act only on state 1, which is purchased.
        billingClient = BillingClient.newBuilder(context).setListener(updateListener).enablePendingPurchases().build();
    }

    /**
     * Connecting is asynchronous; queries and purchases should wait for the state listener's
     * onBillingSetupFinished.
     */
    public final void startConnection(BillingClientStateListener stateListener) {
        this.billingClient.startConnection(stateListener);
    }
}
