package app.billing;

import androidx.media3.exoplayer.q0_2;

import billingapi.AcknowledgeRequest;
import billingapi.BillingResultListener;
import billingapi.PurchasesQuery;
import billingapi.PurchasesQueryListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import java.util.List;

public final class BillingSetupListener implements BillingResultListener {
    public final BillingManager owner;

    public BillingSetupListener(BillingManager BillingManager) {
        this.owner = BillingManager;
    }

    @Override
    public void onBillingSetupFinished(c_2 paramBillingResult) {
        // If setup successful
        if (paramBillingResult.a == 0) {
            com.android.billingclient.api.a_2 client = owner.billingClient;
            PurchasesQuery.Builder queryBuilder = new PurchasesQuery.Builder();
            queryBuilder.productType = "inapp";
            PurchasesQuery query = queryBuilder.build();
            PurchasesQueryListener purchasesListener = new PurchasesQueryListener() {
                @Override
                public final void onQueryPurchasesResponse(c_2 paramBillingResult1, List<Purchase> paramList) {
                    if (paramList != null) {
                        // Process the result
                        for (Purchase iter : paramList) {
                            if (BillingManager.contributeSkus.contains(iter.c().get(0)) && iter.a() == 1) {
                                if (!iter.d()) {
                                    if (!iter.d()) {
                                        // Acknowledge the purchase
                                        AcknowledgeRequest.Builder acknowledgeBuilder = new AcknowledgeRequest.Builder();
                                        acknowledgeBuilder.purchaseToken = iter.b();
                                        AcknowledgeRequest acknowledgeRequest = acknowledgeBuilder.build();
                                        owner.billingClient.j(acknowledgeRequest, new q0_2(paramBillingResult1));
                                    }
                                }
                            }
                        }
                    }
                }
            };
            client.o(query, purchasesListener);
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
    }
}
