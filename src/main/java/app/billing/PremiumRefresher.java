package app.billing;

import androidx.activity.z;
import androidx.media3.exoplayer.m0_2;

import app.playlist.PrefsHelper;

import billingapi.AcknowledgeRequest;
import billingapi.BillingResultListener;
import billingapi.PurchasesQuery;
import billingapi.PurchasesQueryListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import java.util.List;

public final class PremiumRefresher implements BillingResultListener {
    public final PremiumManager owner;

    public PremiumRefresher(PremiumManager premiumManager) {
        this.owner = premiumManager;
    }

    @Override
    public void onBillingSetupFinished(c_2 billingResult) {
        owner.premium = false;
        if (billingResult.a == 0) {
            // Reset ctv.vat to zero
            try {
                prefs.PrefsContract.PreferencesEditorImpl preferencesEditor =
                        (prefs.PrefsContract.PreferencesEditorImpl)
                        PrefsHelper.getPreferences(owner.context).edit();
                preferencesEditor.putInt("ctv.vat", 0);
                preferencesEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Query the in-app purchases
            PurchasesQuery.Builder queryBuilder = new PurchasesQuery.Builder();
            queryBuilder.productType = "inapp";
            PurchasesQuery query = queryBuilder.build();
            PurchasesQueryListener purchasesListener = new PurchasesQueryListener() {
                @Override
                public void onQueryPurchasesResponse(c_2 billingResult, List<Purchase> purchases) {
                    if (billingResult.a == 0 && purchases != null) {
                        for (Purchase purchase : purchases) {
                            if (PremiumManager.premiumKeys.contains(purchase.c().get(0)) && purchase.a() == 1) {
                                try {
                                    // Verify signature of the purchase
                                    if (z.m0(PremiumManager.licenseKey, purchase.a, purchase.b)) {
                                        if (!purchase.d()) {
                                            AcknowledgeRequest.Builder acknowledgeBuilder = new AcknowledgeRequest.Builder();
                                            acknowledgeBuilder.purchaseToken = purchase.b();
                                            AcknowledgeRequest acknowledgeRequest = acknowledgeBuilder.build();
                                            owner.billingClient.j(acknowledgeRequest, new m0_2(billingResult, 1));
                                        }

                                        owner.premium = true;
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

            owner.billingClient.o(query, purchasesListener);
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
                owner.premium = vat < 7;
            }

            // Store the current premium status to the preferences
            storePremium(owner.premium);
        }
    }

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
