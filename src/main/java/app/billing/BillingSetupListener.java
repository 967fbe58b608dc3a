/*
 * On a successful billing connection, looks up the contribution purchases the user already owns
 * and acknowledges any that are purchased but not yet acknowledged. The query runs through
 * queryPurchasesAsync. The anonymous response listener filters by BillingManager.contributeSkus
 * and purchase state, then sends an acknowledge request through the owner's client. Disconnection
 * is ignored, so no reconnect is attempted here.
 */
package app.billing;

import androidx.media3.exoplayer.q0_2;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class BillingSetupListener implements BillingClientStateListener {
    public final BillingManager owner;

    public BillingSetupListener(BillingManager BillingManager) {
        this.owner = BillingManager;
    }

    @Override
    public void onBillingSetupFinished(BillingResult paramBillingResult) {
        // If setup successful
        if (paramBillingResult.getResponseCode() == 0) {
            // Response code 0 is OK; any other setup result skips the query entirely.
            com.android.billingclient.api.BillingClient client = owner.billingClient;
            QueryPurchasesParams.Builder queryBuilder = QueryPurchasesParams.newBuilder();
            // Only one-time in-app products are queried, which is the type of the contribution
            // ids.
            queryBuilder.setProductType("inapp");
            QueryPurchasesParams query = queryBuilder.build();
            PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
                @Override
                public final void onQueryPurchasesResponse(BillingResult paramBillingResult1, List<Purchase> paramList) {
                    // Only the list is checked here; a null list ends the handler without
                    // acknowledging anything.
                    if (paramList != null) {
                        // Process the result
                        for (Purchase iter : paramList) {
                            // Only the first product id of each purchase is compared, and state 1
                            // means purchased, so pending purchases are left for a later
                            // connection.
                            if (BillingManager.contributeSkus.contains(iter.getProducts().get(0)) && iter.getPurchaseState() == 1) {
                                if (!iter.isAcknowledged()) {
                                    if (!iter.isAcknowledged()) {
                                        // Acknowledge the purchase
                                        AcknowledgePurchaseParams.Builder acknowledgeBuilder = AcknowledgePurchaseParams.newBuilder();
                                        acknowledgeBuilder.setPurchaseToken(iter.getPurchaseToken());
                                        AcknowledgePurchaseParams acknowledgeRequest = acknowledgeBuilder.build();
                                        // The acknowledge response goes to q0_2, which is built
                                        // with the query's result rather than the acknowledge
                                        // result.
                                        owner.billingClient.acknowledgePurchase(acknowledgeRequest, new q0_2(paramBillingResult1));
                                    }
                                }
                            }
                        }
                    }
                }
            };
            client.queryPurchasesAsync(query, purchasesListener);
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
    }
}
