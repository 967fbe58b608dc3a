/*
 * Receives the result of ContributeFragment's in-app purchase query and sends a consume request
 * for each qualifying contribution purchase, using the client held in the static
 * ContributeFragment.billingManager.
 */
package app.playlist;

import app.billing.BillingManager;
import app.bundle.ResultDecoder;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * Consumes each purchase whose first product is a contribution product, that is purchased
 * (state 1) and acknowledged.
 */
public class PurchaseListener implements PurchasesResponseListener {
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // Response code 0 is BillingResponseCode.OK; any other code, or a null list, leaves every
        // purchase untouched.
        if (billingResult.getResponseCode() == 0) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only the first product of each purchase is checked, so a purchase with
                    // several products qualifies by its first entry alone.
                    if (BillingManager.contributeSkus.contains(purchase.getProducts().get(0)) && purchase
                            .getPurchaseState() == 1 && purchase
                            .isAcknowledged()) {
                        String sku = (String) purchase.getProducts().get(0);
                        if (purchase.getProducts().get(0).equals(sku)) {
                            ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
                            String purchaseToken = purchase.getPurchaseToken();
                            // A null token throws out of the loop, so purchases later in the list
                            // are not consumed.
                            if (purchaseToken == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            ConsumeParams consumeParams = consumeBuilder.setPurchaseToken(purchaseToken).build();
                            com.android.billingclient.api.BillingClient billingClient =
                                    ContributeFragment.billingManager.billingClient;
                            billingClient.consumeAsync(consumeParams, new ResultDecoder(7));
                        }
                    }
                }
            }
        }
    }
    
}
