package app.playlist;

import app.billingclient.BillingResultListener;
import app.billingclient.PurchasesQuery;

import com.solrorio.tv.R;

/**
 * On setup result 0 this starts a purchase restore and shows the thank-you message. Any other
 * result shows the processing-error message instead.
 */
public final class PurchaseResultListener implements BillingResultListener {
    public final PurchaseFragment2 fragment;

    public PurchaseResultListener(PurchaseFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDisconnected() {
        // no-op
    }

    @Override
    public void onResult(com.android.billingclient.api.c_2 billingResult) {
        if (billingResult.a == 0) {
            com.android.billingclient.api.a_2 billingClient =
                    PurchaseFragment2.billing.billingClient;
            // With no client nothing happens at all, not even a message, so the current screen
            // stays.
            if (billingClient == null) {
                return;
            }

            com.android.billingclient.api.a_2 client =
                    billingClient == null ? null : billingClient;
            PurchasesQuery.Builder restoreParams = new PurchasesQuery.Builder();
            restoreParams.productType = "inapp";
            // The restore query is only started here. The thank-you message below does not wait
            // for its result.
            client.o(
                    restoreParams.build(),
                    new PurchaseRestoreListener()
            );

            try {
                // The screen change is posted to the UI thread. If the fragment is detached,
                // requireActivity throws and the outer catch prints it.
                fragment.requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each outcome puts a new message screen into the shared static
                            // resultFragment.
                            PurchaseFragment2.resultFragment = new MessageFragment();
                            PurchaseFragment2.resultFragment.t(
                                    fragment.getString(R.string.contribute_thankyou)
                            );

                            fragment.requireActivity()
                                    .getSupportFragmentManager()
                                    .P();

                            androidx.fragment.app.h0 fm = fragment.requireActivity().getSupportFragmentManager();
                            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
                            ft.e(
                                    android.R.id.content,
                                    PurchaseFragment2.resultFragment,
                                    null
                            );
                            ft.c(null);
                            ft.h();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // non-OK response
            try {
                fragment.requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PurchaseFragment2.resultFragment = new MessageFragment();
                            PurchaseFragment2.resultFragment.t(
                                    fragment.getString(R.string.error_processing_your_transaction)
                            );

                            fragment.requireActivity()
                                    .getSupportFragmentManager()
                                    .P();

                            androidx.fragment.app.h0 fm = fragment.requireActivity().getSupportFragmentManager();
                            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
                            ft.e(
                                    android.R.id.content,
                                    PurchaseFragment2.resultFragment,
                                    null
                            );
                            ft.c(null);
                            ft.h();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
