/*
 * Rebuilds PremiumManager.premium each time the billing connection finishes setup, and keeps the
 * stored ctv.premium flag in step with it. On success it resets ctv.vat and queries owned in-app
 * purchases. Premium is set when a matching purchase passes z.m0, and that purchase is
 * acknowledged first if needed. If setup fails, it falls back to the stored flag, limited by
 * ctv.vat. Both paths end in storePremium.
 */
package app.billing;

import androidx.activity.z;
import androidx.media3.exoplayer.m0_2;

import app.playlist.PrefsHelper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PremiumRefresher implements BillingClientStateListener {
    public final PremiumManager owner;

    public PremiumRefresher(PremiumManager premiumManager) {
        this.owner = premiumManager;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Cleared before either path, so a failed check or no matching purchase leaves premium
        // false.
        owner.premium = false;
        if (billingResult.getResponseCode() == 0) {
            // Reset ctv.vat to zero
            try {
                // ctv.vat is reset to 0 as soon as the service connects, before the query result
                // arrives.
                prefs.PrefsContract.PreferencesEditorImpl preferencesEditor =
                        (prefs.PrefsContract.PreferencesEditorImpl)
                        PrefsHelper.getPreferences(owner.context).edit();
                preferencesEditor.putInt("ctv.vat", 0);
                preferencesEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Query the in-app purchases
            QueryPurchasesParams.Builder queryBuilder = QueryPurchasesParams.newBuilder();
            queryBuilder.setProductType("inapp");
            QueryPurchasesParams query = queryBuilder.build();
            PurchasesResponseListener purchasesListener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    // On a failed query or null list, neither branch runs storePremium, so premium
                    // stays false in memory while the stored flag keeps its old value.
                    if (billingResult.getResponseCode() == 0 && purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (PremiumManager.premiumKeys.contains(purchase.getProducts().get(0)) && purchase.getPurchaseState() == 1) {
                                try {
                                    // Verify signature of the purchase
                                    if (z.m0(PremiumManager.licenseKey, purchase.getOriginalJson(), purchase.getSignature())) {
                                        // The acknowledgement is sent but not waited for; premium
                                        // is granted at once, whatever its outcome.
                                        if (!purchase.isAcknowledged()) {
                                            AcknowledgePurchaseParams.Builder acknowledgeBuilder = AcknowledgePurchaseParams.newBuilder();
                                            acknowledgeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                                            AcknowledgePurchaseParams acknowledgeRequest = acknowledgeBuilder.build();
                                            owner.billingClient.acknowledgePurchase(acknowledgeRequest, new m0_2(billingResult, 1));
                                        }

                                        owner.premium = true;
                                        // Stops at the first valid premium purchase; later
                                        // purchases are not examined.
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Store the current premium status to the preferences
                        storePremium(owner.premium);
                    }
                }
            };

            owner.billingClient.queryPurchasesAsync(query, purchasesListener);
        } else {
            // Fall back to the stored premium status when setup fails
            boolean isPremium = false;

            try {
                isPremium = PrefsHelper.getPreferences(owner.context).getBoolean("ctv.premium", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isPremium) {
                int vat = 0;
                try {
                    vat = PrefsHelper.getPreferences(owner.context).getInt("ctv.vat", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The stored flag counts only while ctv.vat is below 7: vat 6 keeps premium true,
                // vat 7 makes it false, and a missing value reads as 0.
                owner.premium = vat < 7;
            }

            // Store the current premium status to the preferences
            storePremium(owner.premium);
        }
    }

    /**
     * Reads the stored flag and writes only when it differs; for example, stored true with current
     * false writes false. A read or write failure is printed and leaves the store as it was.
     */
    public final void storePremium(boolean currentPremium) {
        try {
            boolean isPremium = PrefsHelper.getPreferences(owner.context).getBoolean("ctv.premium", false);
            if (currentPremium != isPremium) {
                try {
                    prefs.PrefsContract.PreferencesEditorImpl preferencesEditor =
                            (prefs.PrefsContract.PreferencesEditorImpl)
                            PrefsHelper.getPreferences(owner.context).edit();
                    preferencesEditor.putBoolean("ctv.premium", currentPremium);
                    preferencesEditor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
    }
}
