/*
 * Consumes owned contribution purchases returned by a purchases query, so each contribution item
 * can be bought again. A purchase qualifies when its first product id is in
 * BillingManager.contributeSkus, its state is PURCHASED (1) and it is acknowledged. Its token goes
 * into ConsumeParams, and consumeAsync runs on PurchaseFragment2.billing's client, with the result
 * passed to a BundleFactory built with 7.
 */
package app.playlist;

import app.billing.BillingManager;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesResponseListener;
import app.bundle.BundleFactory;

import com.android.billingclient.api.Purchase;

import java.util.List;

public final class PurchaseRestoreListener implements PurchasesResponseListener {
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult,
                      List<Purchase> purchases) {

        // only proceed if OK and non-null list
        if (billingResult.getResponseCode() != 0 || purchases == null) {
            return;
        }

        // Each qualifying purchase gets its own consume request; the loop does not stop after the
        // first.
        for (Purchase purchase : purchases) {
            BillingManager billing = PurchaseFragment2.billing;
            String sku = (String) purchase.getProducts().get(0);

            // only if the SKU is one of the contribute SKUs
            if (BillingManager.contributeSkus.contains(sku) &&
                    purchase.getPurchaseState() == 1 &&
                    purchase.isAcknowledged()) {

                sku = (String) purchase.getProducts().get(0);
                if (((String) purchase.getProducts().get(0)).equals(sku)) {
                    // build the params from the purchase token
                    ConsumeParams.Builder tokenBuilder = ConsumeParams.newBuilder();
                    String token = purchase.getPurchaseToken();
                    // A null token throws IllegalArgumentException out of the billing callback,
                    // which ends the loop for the remaining purchases.
                    if (token == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    } else {
                        ConsumeParams tokenParams = tokenBuilder.setPurchaseToken(token).build();

                        com.android.billingclient.api.BillingClient client =
                                PurchaseFragment2.billing.billingClient;
                        if (client == null) {
                            client = null;
                        }
                        client.consumeAsync(tokenParams, new BundleFactory(7));
                    }
                }
            }
        }
    }
}
