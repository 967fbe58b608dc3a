/*
 * Grants premium after an acknowledged purchase, step for step as DatabaseTask does. On a
 * successful stored update result it sets "ctv.premium" to true and "ctv.vat" to 0 in the app
 * preferences, then notifies PremiumManager's listener.
 */
package app.dispatch;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

import app.billing.PremiumManager;
import app.playlist.PrefsHelper;
import prefs.PrefsContract;

/**
 * Acknowledge callback of a premium purchase that was already owned: first is the billing result
 * of the update, second the context. The library lambdas R8 had merged into this class (analytics
 * event, transport critical section) run from the real libraries and are not repeated here.
 */
public final class ReleaseTask implements AcknowledgePurchaseResponseListener {
    public final Object first;
    public final Object second;

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult ackResult) {
        // The stored update result, not the ackResult argument, decides success; first must be a
        // BillingResult and second a Context.
        BillingResult result = (BillingResult) first;
        Context context = (Context) second;
        if (result.getResponseCode() == 0) {
            try {
                // Two editors are used, each applied on its own; the editor returned must be a
                // PrefsContract.PreferencesEditorImpl, or the cast throws into the catch below.
                PrefsContract.PreferencesEditorImpl editorInt =
                        (PrefsContract.PreferencesEditorImpl) PrefsHelper.getPreferences(context)
                                .edit();
                editorInt.putBoolean("ctv.premium", true);
                editorInt.apply();
                PrefsContract.PreferencesEditorImpl editorInt2 =
                        (PrefsContract.PreferencesEditorImpl) PrefsHelper.getPreferences(context)
                                .edit();
                editorInt2.putInt("ctv.vat", 0);
                editorInt2.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            PremiumManager.PremiumListener listener = PremiumManager.purchaseListener;
            // A null listener means no notification; otherwise it gets code 0, the only code that
            // passes the check, together with true.
            if (listener != null) {
                listener.onPurchaseResult(result.getResponseCode(), true);
            }
        }
    }

    public ReleaseTask(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
