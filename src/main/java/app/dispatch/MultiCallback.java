/*
 * Shows the result of an acknowledged contribution purchase. When the stored update result reports
 * success, it reaches the BillingManager callback through the purchase listener's owner and shows
 * the result there; on failure nothing happens.
 */
package app.dispatch;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

import app.billing.BillingManager;
import app.billing.PurchaseUpdateListener;
import app.playlist.PurchaseFragment2;

/**
 * Acknowledge callback of a contribution purchase (kind 3): first is the purchase listener, second
 * the billing result of the update. The library lambdas R8 had merged into this class (analytics
 * events, remote-config fetch, transport event-store queries) run from the real libraries and are
 * not repeated here.
 */
public final class MultiCallback implements AcknowledgePurchaseResponseListener {
    public final int kind;
    public final Object first;
    public final Object second;

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult ackResult) {
        BillingResult result = (BillingResult) second;
        PurchaseUpdateListener listener = (PurchaseUpdateListener) first;
        // Throws NullPointerException here if no listener was stored, before the result is read.
        listener.getClass();
        int responseCode = result.getResponseCode();
        // Only the stored update result is checked, not ackResult; code 0 is the billing library's
        // OK, so showResult always receives 0 with true.
        if (responseCode == 0) {
            BillingManager.PurchaseCallback callback = listener.owner.listener;
            // The callback must be a PurchaseFragment2, or the cast throws ClassCastException; a
            // null callback skips the display.
            if (callback != null) {
                ((PurchaseFragment2) callback).showResult(responseCode, true);
            }
        }
    }

    public MultiCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
