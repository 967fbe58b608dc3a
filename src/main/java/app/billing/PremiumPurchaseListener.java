package app.billing;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.activity.z;

import app.dispatch.DatabaseTask;
import app.dispatch.ReleaseTask;
import app.playlist.PrefsHelper;

import billingapi.AcknowledgeRequest;
import billingapi.PurchasesUpdatedCallback;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import java.util.List;

public final class PremiumPurchaseListener implements PurchasesUpdatedCallback {
    public final PremiumManager owner;
    public final Context context;

    public PremiumPurchaseListener(PremiumManager premiumManager, ContextWrapper context) {
        this.owner = premiumManager;
        this.context = context;
    }

    @Override
    public void onPurchasesUpdated(c_2 billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.a;

        if (responseCode == 0) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (PremiumManager.premiumKeys.contains(purchase.c().get(0)) && purchase.a() == 1) {
                        try {
                            if (z.m0(PremiumManager.licenseKey, purchase.a, purchase.b)) {
                                if (purchase.d()) {
                                    // If item is already acknowledged
                                    prefs.PrefsContract.PreferencesEditorImpl preferencesEditor =
                                            (prefs.PrefsContract.PreferencesEditorImpl)
                                            PrefsHelper.getPreferences(context).edit();
                                    preferencesEditor.putBoolean("ctv.premium", true);
                                    preferencesEditor.apply();

                                    preferencesEditor =
                                            (prefs.PrefsContract.PreferencesEditorImpl)
                                            PrefsHelper.getPreferences(context).edit();
                                    preferencesEditor.putInt("ctv.vat", 0);
                                    preferencesEditor.apply();

                                    if (PremiumManager.purchaseListener != null) {
                                        PremiumManager.purchaseListener.onPurchaseResult(responseCode, true);
                                    }
                                } else if (!purchase.d()) {
                                    // Acknowledge the purchase
                                    AcknowledgeRequest.Builder acknowledgeBuilder = new AcknowledgeRequest.Builder();
                                    acknowledgeBuilder.purchaseToken = purchase.b();
                                    AcknowledgeRequest acknowledgeRequest = acknowledgeBuilder.build();
                                    owner.billingClient.j(acknowledgeRequest, new DatabaseTask(3, billingResult, context));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else if (responseCode == 1) {
            if (PremiumManager.purchaseListener != null) {
                PremiumManager.purchaseListener.onPurchaseResult(responseCode, false);
            }
        } else if (responseCode == 7) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (PremiumManager.premiumKeys.contains(purchase.c().get(0)) && purchase.a() == 1) {
                        try {
                            if (z.m0(PremiumManager.licenseKey, purchase.a, purchase.b)) {
                                if (purchase.d()) {
                                    // If item is already acknowledged
                                    prefs.PrefsContract.PreferencesEditorImpl preferencesEditor =
                                            (prefs.PrefsContract.PreferencesEditorImpl)
                                            PrefsHelper.getPreferences(context).edit();
                                    preferencesEditor.putBoolean("ctv.premium", true);
                                    preferencesEditor.apply();

                                    preferencesEditor =
                                            (prefs.PrefsContract.PreferencesEditorImpl)
                                            PrefsHelper.getPreferences(context).edit();
                                    preferencesEditor.putInt("ctv.vat", 0);
                                    preferencesEditor.apply();

                                    if (PremiumManager.purchaseListener != null) {
                                        PremiumManager.purchaseListener.onPurchaseResult(billingResult.a, true);
                                    }
                                } else if (!purchase.d()) {
                                    // Acknowledge the purchase
                                    AcknowledgeRequest.Builder acknowledgeBuilder = new AcknowledgeRequest.Builder();
                                    acknowledgeBuilder.purchaseToken = purchase.b();
                                    AcknowledgeRequest acknowledgeRequest = acknowledgeBuilder.build();
                                    owner.billingClient.j(acknowledgeRequest, new ReleaseTask(billingResult, context));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            if (PremiumManager.purchaseListener != null) {
                PremiumManager.purchaseListener.onPurchaseResult(responseCode, false);
            }
        }

        // Reads the stored premium flag; the value is not used
        try {
            PrefsHelper.getPreferences(context).getBoolean("ctv.premium", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
