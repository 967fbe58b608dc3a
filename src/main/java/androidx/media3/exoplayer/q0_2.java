package androidx.media3.exoplayer;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/**
 * Project helper parked in this package: acknowledge-purchase callback that only holds the
 * billing result of the query that found the purchase; the acknowledgement result needs no action.
 */
public final class q0_2 implements AcknowledgePurchaseResponseListener {
    public final BillingResult a;

    public q0_2(BillingResult result) {
        this.a = result;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult ackResult) {
        BillingResult result = this.a;
        result.getClass();
    }
}
