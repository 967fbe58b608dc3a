package app.billing;

import app.dispatch.MultiCallback;
import app.playlist.PurchaseFragment2;

import billingapi.AcknowledgeRequest;
import billingapi.PurchasesUpdatedCallback;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import discovery.DiscoveryResultHandler;

import java.util.List;

public final class PurchaseUpdateListener implements PurchasesUpdatedCallback {
    public final BillingManager owner;

    public PurchaseUpdateListener(BillingManager BillingManager) {
        this.owner = BillingManager;
    }

    @Override
    public void onPurchasesUpdated(c_2 paramBillingResult, List<Purchase> paramList) {
        int responseCode = paramBillingResult.a;

        if (responseCode == 0) {
            if (paramList != null) {
                for (Purchase iter : paramList) {
                    if (BillingManager.contributeSkus.contains(iter.c().get(0)) && iter.a() == 1) {
                        if (iter.d()) {
                            // If item is already acknowledged
                            BillingManager.PurchaseCallback callback = owner.listener;
                            if (callback != null) {
                                ((PurchaseFragment2) callback).showResult(paramBillingResult.a, true);
                            }
                        } else if (!iter.d()) {
                            // Acknowledge the purchase
                            AcknowledgeRequest.Builder acknowledgeBuilder = new AcknowledgeRequest.Builder();
                            acknowledgeBuilder.purchaseToken = iter.b();
                            AcknowledgeRequest acknowledgeRequest = acknowledgeBuilder.build();
                            owner.billingClient.j(acknowledgeRequest, new MultiCallback(3, this, paramBillingResult));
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
                    if (BillingManager.contributeSkus.contains(iter.c().get(0)) && iter.a() == 1) {
                        if (iter.d()) {
                            // If item is already acknowledged
                            BillingManager.PurchaseCallback callback = owner.listener;
                            if (callback != null) {
                                ((PurchaseFragment2) callback).showResult(paramBillingResult.a, true);
                            }
                        } else if (!iter.d()) {
                            // Acknowledge the purchase
                            AcknowledgeRequest.Builder acknowledgeBuilder = new AcknowledgeRequest.Builder();
                            acknowledgeBuilder.purchaseToken = iter.b();
                            AcknowledgeRequest acknowledgeRequest = acknowledgeBuilder.build();
                            owner.billingClient.j(acknowledgeRequest, new DiscoveryResultHandler(this, paramBillingResult));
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
