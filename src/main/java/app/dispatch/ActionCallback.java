/*
 * Answers a SKU-details query by picking out the entry whose SKU equals the stored key and
 * starting the Play Billing purchase flow for it on the subscription manager's billing client,
 * shown over the stored context. The constructor only stores its arguments, and all the work
 * happens when the billing library delivers the details list.
 */
package app.dispatch;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.billing.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * SKU details callback of a subscription purchase: owner is the subscription manager, key the SKU
 * to buy, context the activity that starts the billing flow. The analytics-event lambdas R8 had
 * merged into this class run from the real player library and are not repeated here.
 */
public final class ActionCallback implements SkuDetailsResponseListener {
    public final int kind;
    public final Object owner;
    public final Object key;
    public final Object context;

    @Override
    public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> sds) {
        // These casts fix what callers must pass: owner a SubscriptionManager, key a String and
        // context an Activity, since launchBillingFlow receives it cast to Activity; anything else
        // throws ClassCastException on delivery.
        final SubscriptionManager sm = (SubscriptionManager) owner;
        String proSku = (String) key;
        Context context1 = (Context) context;
        String licenseKey = SubscriptionManager.licenseKey;
        // Code 0 is the billing library's OK; any other code, or a null list, ends here and no
        // purchase flow starts.
        if (result.getResponseCode() == 0 && sds != null) {
            for (int i = 0; i < sds.size(); ++i) {
                SkuDetails sd = (SkuDetails) sds.get(i);
                // Matching is exact String equality; with no match, or an empty list, nothing
                // happens.
                if (sd.getSku().equals(proSku)) {
                    BillingFlowParams.Builder bb = BillingFlowParams.newBuilder();
                    ArrayList<SkuDetails> ls = new ArrayList<>();
                    ls.add(sd);
                    bb.setSkuDetails(ls.get(0));
                    BillingFlowParams fpp = bb.build();
                    sm.billingClient.launchBillingFlow((Activity) context1, fpp);
                }
            }
        }
    }

    public ActionCallback(Object owner, int kind, Object key, Object context) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.context = context;
    }
}
