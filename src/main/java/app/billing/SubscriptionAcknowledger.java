/*
 * Completes a subscription acknowledgement. When the stored purchase result was OK, it marks the
 * monthly subscription in preferences, resets ctv.vat to 0 and notifies the SubscriptionManager's
 * listener, which is cast to PurchaseFragment. The decision rests on the purchase result captured
 * at construction, not on the acknowledgement result passed to the callback.
 */
package app.billing;

import android.content.Context;

import app.playlist.PrefsHelper;
import app.playlist.PurchaseFragment;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

public final class SubscriptionAcknowledger implements AcknowledgePurchaseResponseListener {
    public final PurchaseUpdateHandler owner;
    public final BillingResult result;
    public final Context context;

    public SubscriptionAcknowledger(PurchaseUpdateHandler handler, BillingResult result, Context context) {
        this.owner = handler;
        this.result = result;
        this.context = context;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult ackResult) {
        Context ctx = this.context;
        PurchaseUpdateHandler handler = this.owner;
        
        BillingResult res = this.result;
        // Any non-zero purchase result leaves preferences and the listener untouched.
        if (res.getResponseCode() == 0) {
            try {
                prefs.PrefsContract.PreferencesEditorImpl editor = (prefs.PrefsContract.PreferencesEditorImpl) 
                                                                PrefsHelper.getPreferences(ctx).edit();
                // Two editors are applied separately; a failure in either is printed, and the
                // listener is still notified.
                editor.putBoolean("sub.ctv.month", true);
                editor.apply();
                
                editor = (prefs.PrefsContract.PreferencesEditorImpl) 
                            PrefsHelper.getPreferences(ctx).edit();
                editor.putInt("ctv.vat", 0);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The listener is reached through handler.manager; a null listener drops the
            // notification.
            SubscriptionManager.SubscriptionListener listener = handler.manager.listener;
            if (listener != null) {
                ((PurchaseFragment) listener).onSubscriptionUpdated(res.getResponseCode(), true);
            }
        }
    }
}
