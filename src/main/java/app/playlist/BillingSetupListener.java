/*
 * Reacts to the billing connection for PremiumFragment by checking whether the premium item is
 * owned and reshaping the fragment's rows. On an OK setup it clears fragment.isPremium and queries
 * in-app purchases on the shared PremiumFragment.premiumManager client. If the query finds a
 * purchased "ctv.premium" item, it rewrites rows 192 to 195 and refreshes them on the UI thread;
 * otherwise it requests product details for the premium keys. A failed setup calls
 * fragment.onBillingUnavailable.
 */
package app.playlist;

import androidx.leanback.widget.GuidedAction;

import app.billing.PremiumManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.solrorio.tv.R;

import java.util.ArrayList;
import java.util.List;

public final class BillingSetupListener implements BillingClientStateListener {
    public final PremiumFragment fragment;

    public BillingSetupListener(PremiumFragment fragment) { this.fragment = fragment; }

    @Override public void onBillingServiceDisconnected () {}

    @Override
    public void onBillingSetupFinished (BillingResult billingResult) {
        // Response code 0 is BillingResponseCode.OK; any other code skips the query and goes to
        // the else branch below.
        if (billingResult.getResponseCode() == 0) {
            // The flag is reset before querying, so only a purchase found by this query can set it
            // back to true.
            fragment.isPremium = false;
            BillingClient client = PremiumFragment.premiumManager.billingClient;
            // If the shared client is null nothing further happens, and onBillingUnavailable is
            // not called either.
            if (client != null) {
                QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder();
                params.setProductType("inapp");
                client.queryPurchasesAsync(params.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == 0) {
                            if (purchases != null)
                                for (Purchase purchase : purchases)
                                    if (purchase.getProducts().get(0).equals("ctv.premium") && purchase.getPurchaseState() == 1) {
                                        fragment.isPremium = true;
                                        break;
                                    }

                            // With premium found, row 192 becomes the thank-you row and loses
                            // focus, rows 193 and 194 become unfocusable, and row 195 turns into
                            // the enabled, focusable exit-basic option.
                            if (fragment.isPremium) {
                                GuidedAction premiumAction = fragment.findActionById(192L);
                                premiumAction.setTitle(fragment.getString(R.string.billing_thank_you_premium_title));
                                premiumAction.setDescription(fragment.getString(R.string.billing_thank_you_premium_desc));
                                premiumAction.setFocusable(false);

                                fragment.notifyActionChanged(fragment.findActionPositionById(192L));

                                GuidedAction month = fragment.findActionById(193L);
                                month.setFocusable(false);

                                GuidedAction quater = fragment.findActionById(194L);
                                quater.setFocusable(false);

                                GuidedAction premiumBill = fragment.findActionById(195L);
                                premiumBill.setTitle(fragment.getString(R.string.billing_exit_basic_title));
                                premiumBill.setDescription(fragment.getString(R.string.billing_exit_basic_desc));
                                premiumBill.setEnabled(true);
                                premiumBill.setFocusable(true);

                                // The rows are changed in place first, then each position is
                                // refreshed on the UI thread inside its own try, so a failure
                                // refreshing one row does not stop the others.
                                fragment.requireActivity().runOnUiThread(() -> {
                                    try {
                                        fragment.notifyActionChanged(fragment.findActionPositionById(192L));
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                    try {
                                        fragment.notifyActionChanged(fragment.findActionPositionById(193L));
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                    try {
                                        fragment.notifyActionChanged(fragment.findActionPositionById(194L));
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                    try {
                                        fragment.notifyActionChanged(fragment.findActionPositionById(195L));
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                });

                            } else {
                                // Without premium, asks the client for details of every id in
                                // PremiumManager.premiumKeys, copied into a new list, as in-app
                                // products.
                                PremiumManager premiumManager = PremiumFragment.premiumManager;
                                androidx.media3.exoplayer.j0_2 skuListener = new androidx.media3.exoplayer.j0_2(fragment, 2);
                                SkuDetailsParams.Builder skuParam = SkuDetailsParams.newBuilder();
                                skuParam.setSkusList(new ArrayList<>(PremiumManager.premiumKeys));
                                skuParam.setType("inapp");
                                // The details reply goes to the listener built above from this
                                // fragment.
                                premiumManager.billingClient.querySkuDetailsAsync(skuParam.build(), skuListener);
                            }

                        }
                    }
                });
            }
        } else {
            fragment.onBillingUnavailable();
        }
    }
}
