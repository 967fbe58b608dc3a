package app.playlist;

import app.billing.PremiumManager;
import app.billing.SkuDetailsHandler;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import connection.BillingResultListener;

import java.util.ArrayList;

/**
 * Continues the premium purchase once the billing connection finishes setup.
 */
public final class PurchaseListener implements BillingResultListener {
    public final PurchaseStatusFragment fragment;

    public PurchaseListener(PurchaseStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        // Only a result whose a is 0 goes on to the SKU query; any other value shows the error
        // screen.
        if (result.a == 0) {
            // Keep the requested id before the field is overwritten; the handler needs it.
            String purchase = fragment.productId;
            fragment.productId = "process.response";
            fragment.getActivity().runOnUiThread(new UpdateMessageTask(this));
            PremiumManager premiumBilling = PurchaseStatusFragment.premiumBilling;
            SkuDetailsHandler skuDetailsHandler = new SkuDetailsHandler(premiumBilling, purchase, fragment.getActivity());
            SkuDetailsParams.Builder builder = new SkuDetailsParams.Builder();
            // A copy of every premium key is queried; the chosen id travels in the handler.
            builder.b = new ArrayList<>(PremiumManager.premiumKeys);
            builder.a = "inapp";
            SkuDetailsParams skuDetailsParams = builder.a();
            premiumBilling.billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsHandler);
        } else {
            fragment.requireActivity().runOnUiThread(new ErrorResultTask(this));
        }
    }

    @Override
    public final void onDisconnected() {
    }
}
