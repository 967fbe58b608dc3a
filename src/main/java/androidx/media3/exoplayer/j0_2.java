package androidx.media3.exoplayer;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;
import com.solrorio.tv.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.AnalyticsDeferredProxy;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.common.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * As with i0_2, b's type depends on the interface being served. Only invoke reads a: 0 means b is
 * an o1_2, any other value a CueGroup.
 */
public final class j0_2 implements util.ListenerSet.EventInvoker, billing.SkuDetailsResponseListener, AnalyticsEventLogger, Continuation {
    // Selects which event invoke() forwards.
    public final int a;
    // Callback target; its type depends on the interface being served.
    public final Object b;

    public j0_2(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public final void onSkuDetailsResponse(com.android.billingclient.api.c_2 result, ArrayList skuDetailsList) {
        // This callback ignores a and always treats b as a PremiumFragment.
        app.playlist.PremiumFragment premiumFragment = (app.playlist.PremiumFragment) this.b;
        if (result.a == 0 && skuDetailsList != null) {
            Iterator it = skuDetailsList.iterator();
            while (it.hasNext()) {
                SkuDetails skuDetails = (SkuDetails) it.next();
                if (skuDetails.c().equals("ctv.premium")) {
                    try {
                        int position = premiumFragment.findActionPosition(192L);
                        if (position > 0) {
                            // The lifetime SKU always carries the no-trial line. Unlike
                            // subscriptions, it never shows a trial.
                            String noTrialText = "\n" + premiumFragment.getString(R.string.billing_no_free_trial_title);
                            androidx.leanback.widget.k0_2 action = premiumFragment.actions.get(position);
                            action.c = skuDetails.d();
                            action.d = skuDetails.b() + " " + skuDetails.a() + " " + premiumFragment.getString(R.string.billing_lifetime) + noTrialText;
                            action.h(true);
                            try {
                                premiumFragment.requireActivity().runOnUiThread(new app.playlist.RefreshStepTaskC(premiumFragment, position));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Set even when posting the UI refresh failed, because that failure is
                            // caught separately above.
                            premiumFragment.premiumReady = true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // premiumReady is never cleared here, so a successful earlier response suppresses the
        // error.
        if (premiumFragment.premiumReady) {
            return;
        }
        premiumFragment.showBuyError();
    }

    @Override
    public final Object then(Task task) {
        // b must be a TaskCompletionSource when this instance serves as a Continuation.
        return Utils.d((TaskCompletionSource) this.b, task);
    }

    @Override // util.ListenerSet.EventInvoker
    public final void invoke(Object listener) {
        switch (this.a) {
            case 0:
                ((app.bundle.MediaPlayer.Listener) listener).onPlaybackParametersChanged(((o1_2) this.b).n);
                return;
            default:
                ((app.bundle.MediaPlayer.Listener) listener).onCues((text.CueGroup) this.b);
                return;
        }
    }

    @Override // com.google.firebase.crashlytics.internal.analytics.AnalyticsEventLogger
    public final void logEvent(String name, Bundle bundle) {
        AnalyticsDeferredProxy.b((AnalyticsDeferredProxy) this.b, name, bundle);
    }
}
