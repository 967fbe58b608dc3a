/*
 * Fills in the premium screen's lifetime purchase from SKU details. A SKU with id ctv.premium
 * updates action 192 with its title and a description of price, currency, the lifetime string and
 * a no-trial line, then enables the action. It runs a runnable for that position on the UI thread
 * and sets premiumReady. If premiumReady is still false after the response, the fragment shows its
 * buy error.
 */
package androidx.media3.exoplayer;

import androidx.leanback.widget.GuidedAction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solrorio.tv.R;

import java.util.Iterator;
import java.util.List;

/**
 * Project helper parked in this package: the SKU details callback of the premium screen's
 * lifetime purchase; b is the PremiumFragment. (The library lambdas R8 had merged into this class
 * run from the real libraries.)
 */
public final class j0_2 implements SkuDetailsResponseListener {
    public final int a;
    // Callback target: the PremiumFragment.
    public final Object b;

    public j0_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
        app.playlist.PremiumFragment premiumFragment = (app.playlist.PremiumFragment) this.b;
        if (result.getResponseCode() == 0 && skuDetailsList != null) {
            Iterator it = skuDetailsList.iterator();
            while (it.hasNext()) {
                SkuDetails skuDetails = (SkuDetails) it.next();
                if (skuDetails.getSku().equals("ctv.premium")) {
                    try {
                        int position = premiumFragment.findActionPositionById(192L);
                        // Only positions of at least 1 pass, so an action that is not found or one
                        // at index 0 is skipped.
                        if (position > 0) {
                            String noTrialText = "\n" + premiumFragment.getString(R.string.billing_no_free_trial_title);
                            GuidedAction action = premiumFragment.getActions().get(position);
                            action.setTitle(skuDetails.getTitle());
                            // Example: price "$9.99", currency "USD" and lifetime string L give
                            // "$9.99 USD L", then a newline and the no-trial text.
                            action.setDescription(skuDetails.getPrice() + " " + skuDetails.getPriceCurrencyCode() + " " + premiumFragment.getString(R.string.billing_lifetime) + noTrialText);
                            action.setEnabled(true);
                            // The inner try keeps a UI-post failure from skipping the premiumReady
                            // assignment below.
                            try {
                                premiumFragment.requireActivity().runOnUiThread(new app.playlist.RefreshStepTaskC(premiumFragment, position));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            premiumFragment.premiumReady = true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // premiumReady is not reset here, so a true value from an earlier response also suppresses
        // the error when this response fails.
        if (premiumFragment.premiumReady) {
            return;
        }
        premiumFragment.showBuyError();
    }
}
