/*
 * Handles purchase updates for the contribution products bought through BillingManager's client.
 * For an OK or already-owned result, it walks the purchases that match contributeSkus. Purchases
 * already acknowledged are reported as success to the owner's listener. The rest are acknowledged,
 * with MultiCallback or DiscoveryResultHandler receiving this handler and the result. Cancel and
 * other codes are reported as failures. Every branch casts the listener to PurchaseFragment2, so
 * it must be of that type.
 */
package app.billing;

import app.dispatch.MultiCallback;
import app.playlist.PurchaseFragment2;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import discovery.DiscoveryResultHandler;

import java.util.List;

public final class PurchaseUpdateListener implements PurchasesUpdatedListener {
    public final BillingManager owner;

    public PurchaseUpdateListener(BillingManager BillingManager) {
        this.owner = BillingManager;
    }

    @Override
    public void onPurchasesUpdated(BillingResult paramBillingResult, List<Purchase> paramList) {
        int responseCode = paramBillingResult.getResponseCode();

        if (responseCode == 0) {
            if (paramList != null) {
                for (Purchase iter : paramList) {
                    // Matches on the first product id and state 1 (purchased); pending purchases
                    // are skipped without a callback.
                    if (BillingManager.contributeSkus.contains(iter.getProducts().get(0)) && iter.getPurchaseState() == 1) {
                        if (iter.isAcknowledged()) {
                            // If item is already acknowledged
                            BillingManager.PurchaseCallback callback = owner.listener;
                            // With no listener set, the result is dropped.
                            if (callback != null) {
                                ((PurchaseFragment2) callback).showResult(paramBillingResult.getResponseCode(), true);
                            }
                        } else if (!iter.isAcknowledged()) {
                            // Acknowledge the purchase
                            AcknowledgePurchaseParams.Builder acknowledgeBuilder = AcknowledgePurchaseParams.newBuilder();
                            acknowledgeBuilder.setPurchaseToken(iter.getPurchaseToken());
                            AcknowledgePurchaseParams acknowledgeRequest = acknowledgeBuilder.build();
                            // The callback receives this handler and the purchase result; this
                            // method reports nothing for a purchase that still needs
                            // acknowledging.
                            owner.billingClient.acknowledgePurchase(acknowledgeRequest, new MultiCallback(3, this, paramBillingResult));
                        }
                    }
                }
            }
        } else if (responseCode == 1) {
            BillingManager.PurchaseCallback callback = owner.listener;
            if (callback != null) {
                ((PurchaseFragment2) callback).showResult(responseCode, false);
            }
        } else if (responseCode == 7) {
            if (paramList != null) {
                for (Purchase iter : paramList) {
                    if (BillingManager.contributeSkus.contains(iter.getProducts().get(0)) && iter.getPurchaseState() == 1) {
                        if (iter.isAcknowledged()) {
                            // If item is already acknowledged
                            BillingManager.PurchaseCallback callback = owner.listener;
                            if (callback != null) {
                                ((PurchaseFragment2) callback).showResult(paramBillingResult.getResponseCode(), true);
                            }
                        } else if (!iter.isAcknowledged()) {
                            // Acknowledge the purchase
                            AcknowledgePurchaseParams.Builder acknowledgeBuilder = AcknowledgePurchaseParams.newBuilder();
                            acknowledgeBuilder.setPurchaseToken(iter.getPurchaseToken());
                            AcknowledgePurchaseParams acknowledgeRequest = acknowledgeBuilder.build();
                            owner.billingClient.acknowledgePurchase(acknowledgeRequest, new DiscoveryResultHandler(this, paramBillingResult));
                        }
                    }
                }
            }
        } else {
            BillingManager.PurchaseCallback callback = owner.listener;
            if (callback != null) {
                ((PurchaseFragment2) callback).showResult(responseCode, false);
            }
        }
    }
}
