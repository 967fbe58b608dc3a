/*
 * Handles the billing library's acknowledge response for a purchase update. The three constructor
 * arguments are stored as untyped fields and cast back when the response arrives. When the
 * captured update result reports success, the callback writes two preference entries and then
 * notifies the subscription listener if one is registered.
 */
package app.dispatch;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

import prefs.PrefsContract;
import app.billing.PurchaseUpdateHandler;
import app.billing.SubscriptionManager;
import app.playlist.PrefsHelper;
import app.playlist.PurchaseFragment;

// Acknowledge callback of a subscription that was already owned: the handler, the billing result
// of the update and the context. The library lambdas R8 had merged into this class (analytics
// event, remote-config activation, transport metrics query) run from the real libraries and are
// not repeated here.
public final class CompositeCallback implements AcknowledgePurchaseResponseListener {
    public final Object database;
    public final Object entries;
    public final Object builder;

    /**
     * Arguments must come in the order handler, update result, context, because each field is cast
     * to that type and a wrong order throws ClassCastException.
     */
    public CompositeCallback(Object obj, Object obj2, Object obj3) {
        this.database = obj;
        this.entries = obj2;
        this.builder = obj3;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult ackResult) {
        PurchaseUpdateHandler handler = (PurchaseUpdateHandler) this.database;
        BillingResult billingResult = (BillingResult) this.entries;
        Context context = (Context) this.builder;
        // Code 0 is the billing library's OK response. On any other code nothing is written and no
        // listener is called.
        if (billingResult.getResponseCode() == 0) {
            // Each write takes a fresh editor and applies it separately. An exception from either
            // write is printed and swallowed, so the listener below is still notified.
            try {
                PrefsContract.Editor editor = (PrefsContract.Editor) PrefsHelper.getPreferences(context).edit();
                editor.putBoolean("sub.ctv.month", true);
                editor.apply();
                PrefsContract.Editor editor2 = (PrefsContract.Editor) PrefsHelper.getPreferences(context).edit();
                editor2.putInt("ctv.vat", 0);
                editor2.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener is reached through the handler's manager and must be a PurchaseFragment
            // for the cast to succeed. With no listener, the update is only persisted.
            SubscriptionManager.SubscriptionListener listener = handler.manager.listener;
            if (listener != null) {
                ((PurchaseFragment) listener).onSubscriptionUpdated(billingResult.getResponseCode(), true);
            }
        }
    }
}
