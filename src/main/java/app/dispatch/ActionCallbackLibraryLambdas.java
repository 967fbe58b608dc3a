// First-commit text of ActionCallback as R8 had merged it: the project callbacks, which ActionCallback
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.dispatch;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.SkuDetails;

import app.billing.SubscriptionManager;
import app.dispatch.b_2;

import java.util.ArrayList;

public final class ActionCallbackLibraryLambdas
        implements p1.n_2.a_2,
        g4.k_2 {
    /**
     * Selects the branch of invoke: 0 for the video input format callbacks, anything else for the
     * load-cancelled callback.
     */
    public final int kind;
    /**
     * owner, key and context are untyped. Each method casts them to the types its branch needs, so
     * a mismatch throws ClassCastException.
     */
    public final Object owner;
    public final Object key;
    public final Object context;

    /**
     * Kind 0 calls the two-argument onVideoInputFormatChanged before the three-argument overload,
     * so a listener sees both for one format change.
     */
    @Override
    public final void invoke(Object opt) {
        switch (kind) {
            case 0: {
                final b_2.a_2 tvTrackE = (b_2.a_2) owner;
                final m1.w_2 format = (m1.w_2) key;
                final androidx.media3.exoplayer.g_2 evaluation = (androidx.media3.exoplayer.g_2) context;
                final b_2 tvEx = (b_2) opt;
                tvEx.onVideoInputFormatChanged(tvTrackE, format);
                tvEx.onVideoInputFormatChanged(tvTrackE, format, evaluation);
                return;
            }
            default: {
                final b_2.a_2 tvTrackE = (b_2.a_2) owner;
                final e2.k_2 loadEventInfo = (e2.k_2) key;
                final e2.n_2 mediaLoadData = (e2.n_2) context;
                ((b_2) opt).onLoadCanceled(tvTrackE, loadEventInfo, mediaLoadData);
            }
        }
    }

    /**
     * Acts only when result.a is 0 and a list arrived. Each SkuDetails whose c() equals the stored
     * SKU is wrapped alone in a parameter list and passed to billingClient.n with the context cast
     * to Activity. Two matching entries would call n twice.
     */
    @Override
    public final void a(com.android.billingclient.api.c_2 result, ArrayList sds) {
        final SubscriptionManager sm = (SubscriptionManager) owner;
        String proSku = (String) key;
        Context context1 = (Context) context;
        String licenseKey = SubscriptionManager.licenseKey;
        if (result.a == 0 && sds != null) {
            for (int i = 0; i < sds.size(); ++i) {
                SkuDetails sd = (SkuDetails) sds.get(i);
                if (sd.c().equals(proSku)) {
                    com.android.billingclient.api.b_2.a_2 bb = new com.android.billingclient.api.b_2.a_2();
                    ArrayList<SkuDetails> ls = new ArrayList<>();
                    ls.add(sd);
                    bb.a = ls;
                    com.android.billingclient.api.b_2 fpp = bb.a();
                    sm.billingClient.n((Activity) context1, fpp);
                }
            }
        }
    }

    /**
     * The parameter order puts owner before kind, unlike the field order.
     */
    public ActionCallbackLibraryLambdas(Object owner, int kind, Object key, Object context) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.context = context;
    }
}
