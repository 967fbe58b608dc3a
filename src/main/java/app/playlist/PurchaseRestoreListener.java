package app.playlist;

import app.billing.BillingManager;
import app.billingclient.PurchaseTokenParams;
import app.billingclient.PurchasesListener;
import app.bundle.BundleFactory;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Each returned purchase of a contribute SKU has its token passed to the billing client, with a
 * BundleFactory(7) callback.
 */
public final class PurchaseRestoreListener implements PurchasesListener {
    @Override
    public void onPurchases(com.android.billingclient.api.c_2 billingResult,
                      List<Purchase> purchases) {

        // only proceed if OK and non-null list
        if (billingResult.a != 0 || purchases == null) {
            return;
        }

        for (Purchase purchase : purchases) {
            BillingManager billing = PurchaseFragment2.billing;
            String sku = (String) purchase.c().get(0);

            // only if the SKU is one of the contribute SKUs
            if (BillingManager.contributeSkus.contains(sku) &&
                    purchase.a() == 1 &&
                    purchase.d()) {

                sku = (String) purchase.c().get(0);
                if (((String) purchase.c().get(0)).equals(sku)) {
                    // build the params from the purchase token
                    new PurchaseTokenParams.Builder();
                    String token = purchase.b();
                    // A null token throws out of the loop, so any later purchases in the list are
                    // skipped.
                    if (token == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    } else {
                        PurchaseTokenParams tokenParams = new PurchaseTokenParams();
                        tokenParams.purchaseToken = token;

                        com.android.billingclient.api.a_2 client =
                                PurchaseFragment2.billing.billingClient;
                        if (client == null) {
                            client = null;
                        }
                        client.l(tokenParams, new BundleFactory(7));
                    }
                }
            }
        }
    }
}
