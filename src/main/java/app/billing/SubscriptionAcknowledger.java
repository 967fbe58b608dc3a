package app.billing;

import android.content.Context;

import app.playlist.PrefsHelper;
import app.playlist.PurchaseFragment;

import billingapi.AcknowledgeCallback;

public final class SubscriptionAcknowledger implements AcknowledgeCallback {
    public final PurchaseUpdateHandler owner;
    public final com.android.billingclient.api.c_2 result;
    public final Context context;

    public SubscriptionAcknowledger(PurchaseUpdateHandler handler, com.android.billingclient.api.c_2 result, Context context) {
        this.owner = handler;
        this.result = result;
        this.context = context;
    }

    @Override
    public void onComplete() {
        Context ctx = this.context;
        PurchaseUpdateHandler handler = this.owner;
        
        com.android.billingclient.api.c_2 res = this.result;
        if (res.a == 0) {
            try {
                prefs.PrefsContract.PreferencesEditorImpl editor = (prefs.PrefsContract.PreferencesEditorImpl) 
                                                                PrefsHelper.getPreferences(ctx).edit();
                editor.putBoolean("sub.ctv.month", true);
                editor.apply();
                
                editor = (prefs.PrefsContract.PreferencesEditorImpl) 
                            PrefsHelper.getPreferences(ctx).edit();
                editor.putInt("ctv.vat", 0);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            SubscriptionManager.SubscriptionListener listener = handler.manager.listener;
            if (listener != null) {
                ((PurchaseFragment) listener).showPurchaseResult(res.a, true);
            }
        }
    }
}
