package androidx.media3.exoplayer;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/**
 * Project helper parked in this package: acknowledge-purchase callback (kind 1) holding the
 * billing result of the query that found the purchase; the acknowledgement result needs no
 * action. The library lambdas R8 had merged into this class (player track event, remote-config
 * activation, transport upload and event-store cleanup) run from the real libraries and are not
 * repeated here.
 */
public final class m0_2 implements AcknowledgePurchaseResponseListener {
    public final int a;
    public final Object b;

    public m0_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult ackResult) {
        BillingResult client = (BillingResult) this.b;
        client.getClass();
    }
}
