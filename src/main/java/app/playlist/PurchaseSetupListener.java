/*
 * Reacts to the billing connection set up for a lifetime purchase. On success it switches the
 * fragment's productId to a marker and posts a message update. It then queries every premium key
 * as an in-app product and lets SkuDetailsHandler continue with the product that was asked for. On
 * failure it posts the error screen.
 */
package app.playlist;

import app.billing.PremiumManager;
import app.billing.SkuDetailsHandler;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;

/**
 * Continues the premium purchase once the billing connection finishes setup.
 */
public final class PurchaseSetupListener implements BillingClientStateListener {
    /**
     * The purchase screen that asked for the connection; both UI tasks reach it through this
     * listener.
     */
    public final PurchaseStatusFragment fragment;

    public PurchaseSetupListener(PurchaseStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult result) {
        // Only a result whose response code is 0 goes on to the SKU query; any other value shows
        // the error screen.
        if (result.getResponseCode() == 0) {
            // Keep the requested id before the field is overwritten; the handler needs it.
            String purchase = fragment.productId;
            fragment.productId = "process.response";
            // productId already holds the marker when the posted UpdateMessageTask runs.
            fragment.getActivity().runOnUiThread(new UpdateMessageTask(this));
            PremiumManager premiumBilling = PurchaseStatusFragment.premiumBilling;
            SkuDetailsHandler skuDetailsHandler = new SkuDetailsHandler(premiumBilling, purchase, fragment.getActivity());
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            // A copy of every premium key is queried; the chosen id travels in the handler.
            builder.setSkusList(new ArrayList<>(PremiumManager.premiumKeys));
            builder.setType("inapp");
            SkuDetailsParams skuDetailsParams = builder.build();
            // The query goes through the PremiumManager held statically by PurchaseStatusFragment,
            // so that manager must exist before setup finishes.
            premiumBilling.billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsHandler);
        } else {
            fragment.requireActivity().runOnUiThread(new ErrorResultTask(this));
        }
    }

    /**
     * A dropped connection is ignored, and the purchase screen keeps whatever it shows.
     */
    @Override
    public final void onBillingServiceDisconnected() {
    }
}
