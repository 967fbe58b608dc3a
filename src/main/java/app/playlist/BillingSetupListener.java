package app.playlist;

import app.billing.PremiumManager;
import app.billingclient.BillingResultListener;
import app.billingclient.PurchasesListener;
import app.billingclient.PurchasesQuery;

import com.android.billingclient.api.Purchase;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Once billing setup reports, this checks for an owned premium purchase. It then switches the
 * screen to its premium state or asks for the premium product details.
 */
public final class BillingSetupListener implements BillingResultListener {
    public final PremiumFragment fragment;

    public BillingSetupListener(PremiumFragment fragment) { this.fragment = fragment; }

    @Override public void onDisconnected () {}

    @Override
    public void onResult (com.android.billingclient.api.c_2 billingResult) {
        if (billingResult.a == 0) {
            // isPremium is reset first, so it ends true only if the query below finds a match.
            fragment.isPremium = false;
            com.android.billingclient.api.a_2 client = PremiumFragment.premiumManager.billingClient;
            // With no client nothing is queried, and isPremium stays false.
            if (client != null) {
                PurchasesQuery.Builder params = new PurchasesQuery.Builder();
                params.productType = "inapp";
                client.o(params.build(), new PurchasesListener() {
                    @Override
                    public void onPurchases(com.android.billingclient.api.c_2 billingResult, List<Purchase> purchases) {
                        if (billingResult.a == 0) {
                            if (purchases != null)
                                for (Purchase purchase : purchases)
                                    if (purchase.c().get(0).equals("ctv.premium") && purchase.a() == 1) {
                                        fragment.isPremium = true;
                                        break;
                                    }

                            if (fragment.isPremium) {
                                // Rows 192 to 195 are edited here. Row 192 is refreshed at once
                                // and again in the block posted below.
                                androidx.leanback.widget.k0_2 premiumAction = fragment.p(192L);
                                premiumAction.c = fragment.getString(R.string.billing_thank_you_premium_title);
                                premiumAction.d = fragment.getString(R.string.billing_thank_you_premium_desc);
                                premiumAction.j(false);

                                fragment.w(fragment.q(192L));

                                androidx.leanback.widget.k0_2 month = fragment.p(193L);
                                month.j(false);

                                androidx.leanback.widget.k0_2 quater = fragment.p(194L);
                                quater.j(false);

                                androidx.leanback.widget.k0_2 premiumBill = fragment.p(195L);
                                premiumBill.c = fragment.getString(R.string.billing_exit_basic_title);
                                premiumBill.d = fragment.getString(R.string.billing_exit_basic_desc);
                                premiumBill.h(true);
                                premiumBill.j(true);

                                // Each refresh has its own try, so a failure on one row does not
                                // stop the rest.
                                fragment.requireActivity().runOnUiThread(() -> {
                                    try {
                                        fragment.w(fragment.q(192L));
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                    try {
                                        fragment.w(fragment.q(193L));
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                    try {
                                        fragment.w(fragment.q(194L));
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                    try {
                                        fragment.w(fragment.q(195L));
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                });

                            } else {
                                PremiumManager premiumManager = PremiumFragment.premiumManager;
                                // Not premium: details are requested for every key in premiumKeys.
                                // A new list copied from that collection is passed.
                                androidx.media3.exoplayer.j0_2 skuListener = new androidx.media3.exoplayer.j0_2(fragment, 2);
                                com.android.billingclient.api.d_2.a_2 skuParam = new com.android.billingclient.api.d_2.a_2();
                                skuParam.b = new ArrayList<>(PremiumManager.premiumKeys);
                                skuParam.a = "inapp";
                                premiumManager.billingClient.p(skuParam.a(), skuListener);
                            }

                        }
                    }
                });
            }
        } else {
            // Any nonzero setup result goes to onBillingUnavailable, and no purchases are queried.
            fragment.onBillingUnavailable();
        }
    }
}
