/*
 * Handles purchase updates for the premium product. On an OK or already-owned result, each
 * matching purchase is checked with z.m0. A passing purchase is then either recorded in
 * preferences, with the listener notified, or sent for acknowledgement, with completion handled by
 * DatabaseTask or ReleaseTask. A user cancel or any other code only notifies
 * PremiumManager.purchaseListener with false. The preference keys written here, ctv.premium and
 * ctv.vat, are the ones PremiumRefresher reads.
 */
package app.billing;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.activity.z;

import app.dispatch.DatabaseTask;
import app.dispatch.ReleaseTask;
import app.playlist.PrefsHelper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingResult;

import java.util.List;

public final class PremiumPurchaseListener implements PurchasesUpdatedListener {
    public final PremiumManager owner;
    /**
     * Used to reach preferences and passed on to the acknowledgement callbacks.
     */
    public final Context context;

    public PremiumPurchaseListener(PremiumManager premiumManager, ContextWrapper context) {
        this.owner = premiumManager;
        this.context = context;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        // Code 0 is OK: the list holds the purchases just completed.
        if (responseCode == 0) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only the first product id counts, and only state 1 (purchased) is processed,
                    // so pending purchases produce no callback here.
                    if (PremiumManager.premiumKeys.contains(purchase.getProducts().get(0)) && purchase.getPurchaseState() == 1) {
                        try {
                            // A purchase goes further only when z.m0 returns true for licenseKey,
                            // its original JSON and its signature; otherwise nothing is stored and
                            // the listener is not called.
                            if (z.m0(PremiumManager.licenseKey, purchase.getOriginalJson(), purchase.getSignature())) {
                                if (purchase.isAcknowledged()) {
                                    // If item is already acknowledged
                                    prefs.PrefsContract.PreferencesEditorImpl preferencesEditor =
                                            (prefs.PrefsContract.PreferencesEditorImpl)
                                            PrefsHelper.getPreferences(context).edit();
                                    // Premium is recorded first, then ctv.vat is reset to 0;
                                    // PremiumRefresher's offline fallback grants premium only
                                    // while ctv.vat is below 7, so this reset keeps that fallback
                                    // open.
                                    preferencesEditor.putBoolean("ctv.premium", true);
                                    preferencesEditor.apply();

                                    preferencesEditor =
                                            (prefs.PrefsContract.PreferencesEditorImpl)
                                            PrefsHelper.getPreferences(context).edit();
                                    preferencesEditor.putInt("ctv.vat", 0);
                                    preferencesEditor.apply();

                                    if (PremiumManager.purchaseListener != null) {
                                        // The listener receives the batch code, 0 on this path,
                                        // with true.
                                        PremiumManager.purchaseListener.onPurchaseResult(responseCode, true);
                                    }
                                } else if (!purchase.isAcknowledged()) {
                                    // Acknowledge the purchase
                                    AcknowledgePurchaseParams.Builder acknowledgeBuilder = AcknowledgePurchaseParams.newBuilder();
                                    acknowledgeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                                    AcknowledgePurchaseParams acknowledgeRequest = acknowledgeBuilder.build();
                                    // Completion goes to DatabaseTask with the original purchase
                                    // result and context; this method stores nothing for a
                                    // purchase that still needs acknowledging.
                                    owner.billingClient.acknowledgePurchase(acknowledgeRequest, new DatabaseTask(3, billingResult, context));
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
                    if (PremiumManager.premiumKeys.contains(purchase.getProducts().get(0)) && purchase.getPurchaseState() == 1) {
                        try {
                            if (z.m0(PremiumManager.licenseKey, purchase.getOriginalJson(), purchase.getSignature())) {
                                if (purchase.isAcknowledged()) {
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
                                        PremiumManager.purchaseListener.onPurchaseResult(billingResult.getResponseCode(), true);
                                    }
                                } else if (!purchase.isAcknowledged()) {
                                    // Acknowledge the purchase
                                    AcknowledgePurchaseParams.Builder acknowledgeBuilder = AcknowledgePurchaseParams.newBuilder();
                                    acknowledgeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                                    AcknowledgePurchaseParams acknowledgeRequest = acknowledgeBuilder.build();
                                    owner.billingClient.acknowledgePurchase(acknowledgeRequest, new ReleaseTask(billingResult, context));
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
