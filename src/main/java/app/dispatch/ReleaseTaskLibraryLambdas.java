// First-commit text of ReleaseTask as R8 had merged it: the project callbacks, which ReleaseTask
// keeps, and the library lambdas, which call library internals that the real libraries keep
// private (they run from the real libraries). Out of the build (build-excludes.txt).
package app.dispatch;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;

import app.billing.PremiumManager;
import app.playlist.PrefsHelper;
import prefs.PrefsContract;
import app.dispatch.b_2;

/**
 * Each method casts first and second for itself, so an instance works only through the method that
 * matches what it was built with.
 */
public final class ReleaseTaskLibraryLambdas implements p1.n_2.a_2, g4.b_2,
        l9.b_2.a_2 {
    public final Object first;
    public final Object second;

    /**
     * opt must be a b_2; second is passed as the name to onAudioDecoderReleased.
     */
    @Override
    public final void invoke(Object opt) {
        final b_2.a_2 tvTrackE = (b_2.a_2) first;
        final String name = (String) second;
        ((b_2) opt).onAudioDecoderReleased(tvTrackE, name);
    }

    /**
     * Calls staticSupportFragment.i.b once per map entry, with the value widened to long,
     * INVALID_PAYLOD and the key. An empty map makes no calls, a null value throws
     * NullPointerException on unboxing, and the result is always null.
     */
    @Override
    public final Object execute() {
        j9.j_2 staticSupportFragment = (j9.j_2) first;
        Map<String, Integer> groups = (Map<String, Integer>) second;
        staticSupportFragment.getClass();
        Iterator<Map.Entry<String, Integer>> iterator = groups.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entries = iterator.next();
            long rowId = entries.getValue();
            g9.c_2.a_2 dropReason = g9.c_2.a_2.INVALID_PAYLOD;
            String backendName = entries.getKey();
            staticSupportFragment.i.b(rowId, dropReason, backendName);
        }
        return null;
    }

    /**
     * Takes the same steps as the other b(): when result.a is 0 it sets ctv.premium and ctv.vat
     * through separate editors, prints any exception, and still calls PremiumManager's listener if
     * one is set.
     */
    @Override
    public final void b() {
        com.android.billingclient.api.c_2 result = (com.android.billingclient.api.c_2) first;
        Context context = (Context) second;
        if (result.a == 0) {
            try {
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
            if (listener != null) {
                listener.onPurchaseResult(result.a, true);
            }
        }
    }

    public ReleaseTaskLibraryLambdas(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
