package app.playlist;

import app.billing.BillingManager;
import app.bundle.ResultDecoder;
import com.android.billingclient.api.Purchase;
import g4.d_2;
import g4.h_2;

import java.util.List;

/**
 * Consumes each purchase whose first product is a contribution product and that passes the a() ==
 * 1 and d() checks.
 */
public class PurchaseListener implements h_2 {
    @Override
    public void a(com.android.billingclient.api.c_2 billingResult, List<Purchase> purchases) {
        if (billingResult.a == 0) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only the first product id of each purchase is checked. Other products in the
                    // same purchase are ignored.
                    if (BillingManager.contributeSkus.contains(purchase.c().get(0)) && purchase
                            .a() == 1 && purchase
                            .d()) {
                        String sku = (String) purchase.c().get(0);
                        if (purchase.c().get(0).equals(sku)) {
                            new d_2.a_2();
                            String purchaseToken = purchase.b();
                            if (purchaseToken == null) {
                                // A null token throws out of the callback, and the remaining
                                // purchases in the list are skipped.
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            d_2 consumeParams = new d_2();
                            consumeParams.a = purchaseToken;
                            com.android.billingclient.api.a_2 billingClient =
                                    ContributeFragment.billingManager.billingClient;
                            // The client comes from ContributeFragment's static manager, so that
                            // fragment must have started first.
                            billingClient.l(consumeParams, new ResultDecoder(7));
                        }
                    }
                }
            }
        }
    }
    
}
