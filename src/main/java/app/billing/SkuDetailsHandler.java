/*
 * Receives SKU details for the premium product and starts the billing flow for the requested sku
 * through the PremiumManager's client. Resulting purchases reach PremiumPurchaseListener. The
 * fields are typed Object and cast on each callback, so wrong argument types fail with a
 * ClassCastException only when details arrive, not at construction.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * SKU details callback of the premium purchase: owner is the premium manager, sku the product to
 * buy, context the activity that starts the billing flow. (The remote-config lambda R8 had merged
 * into this class runs from the real library.)
 */
public final class SkuDetailsHandler implements SkuDetailsResponseListener {
    public final Object owner;
    public final Object sku;
    public final Object context;

    public SkuDetailsHandler(Object owner, Object sku, Object context) {
        this.owner = owner;
        this.sku = sku;
        this.context = context;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // owner must be a PremiumManager, sku a String and context an Activity.
        PremiumManager pm = (PremiumManager) owner;
        String s = (String) sku;
        Context c = (Context) context;
        
        int responseCode = billingResult.getResponseCode();
        // Nothing happens on a non-OK code or a null list.
        if (responseCode == 0 && skuDetailsList != null) {
            for (int i = 0; i < skuDetailsList.size(); i++) {
                // Each entry whose sku equals the requested one starts a flow for that single
                // entry.
                if (((SkuDetails) skuDetailsList.get(i)).getSku().equals(s)) {
                    BillingFlowParams.Builder newBuilder = BillingFlowParams.newBuilder();
                    ArrayList<SkuDetails> arrayList = new ArrayList<>();
                    arrayList.add((SkuDetails) skuDetailsList.get(i));
                    newBuilder.setSkuDetails(arrayList.get(0));
                    BillingFlowParams billingFlowParams = newBuilder.build();
                    Activity activity = (Activity) c;
                    // The purchase outcome arrives later at the client's purchases-updated
                    // listener, PremiumPurchaseListener.
                    pm.billingClient.launchBillingFlow(activity, billingFlowParams);
                }
            }
        }
    }
}
