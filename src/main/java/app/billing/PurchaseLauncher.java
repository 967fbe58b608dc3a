/*
 * Receives SKU details for the contribution products and starts the purchase flow for the one
 * requested sku. It uses the BillingManager's client and the activity given at construction. The
 * purchase outcome then arrives at PurchaseUpdateListener through that client.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseLauncher
        implements SkuDetailsResponseListener {
    public final BillingManager owner;
    public final String sku;
    public final Context context;

    public PurchaseLauncher(BillingManager owner, String sku, FragmentActivity context) {
        this.owner = owner;
        this.sku = sku;
        this.context = context;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        // A failed query or a null list launches nothing and reports nothing.
        if (responseCode == 0 && skuDetailsList != null) {
            for (int i = 0; i < skuDetailsList.size(); i++) {
                // Exact string match on the sku; each matching entry launches a flow for that
                // entry alone.
                if (((SkuDetails) skuDetailsList.get(i)).getSku().equals(sku)) {
                    BillingFlowParams.Builder newBuilder = BillingFlowParams.newBuilder();
                    ArrayList<SkuDetails> arrayList = new ArrayList<>();
                    arrayList.add((SkuDetails) skuDetailsList.get(i));
                    newBuilder.setSkuDetails(arrayList.get(0));
                    BillingFlowParams billingFlowParams = newBuilder.build();
                    // The constructor takes a FragmentActivity, so this cast to Activity holds.
                    Activity activity = (Activity) context;
                    owner.billingClient.launchBillingFlow(activity, billingFlowParams);
                }
            }
        }
    }
}
