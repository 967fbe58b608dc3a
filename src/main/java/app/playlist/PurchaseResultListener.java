/*
 * Handles the billing connection started from PurchaseFragment2. On an OK setup it sends an in-app
 * purchases query to PurchaseRestoreListener, which consumes owned contribution items, and without
 * waiting for the reply it swaps the screen on the UI thread for a MessageFragment with the
 * contribute thank-you text. Any other response shows the error-processing text instead. Both
 * paths store the message in the static PurchaseFragment2.resultFragment, pop the top back-stack
 * entry and add the message on a new one.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;

import com.solrorio.tv.R;

public final class PurchaseResultListener implements BillingClientStateListener {
    public final PurchaseFragment2 fragment;

    public PurchaseResultListener(PurchaseFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBillingServiceDisconnected() {
        // no-op
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            com.android.billingclient.api.BillingClient billingClient =
                    PurchaseFragment2.billing.billingClient;
            // With a null client the method returns without a query or any message, leaving the
            // current screen in place.
            if (billingClient == null) {
                return;
            }

            com.android.billingclient.api.BillingClient client =
                    billingClient == null ? null : billingClient;
            QueryPurchasesParams.Builder restoreParams = QueryPurchasesParams.newBuilder();
            restoreParams.setProductType("inapp");
            client.queryPurchasesAsync(
                    restoreParams.build(),
                    new PurchaseRestoreListener()
            );

            try {
                // The setup callback may arrive off the main thread, so the fragment changes go
                // through runOnUiThread; the outer catch covers requireActivity failing on a
                // detached fragment, and the inner one covers failures inside the transaction.
                fragment.requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PurchaseFragment2.resultFragment = new MessageFragment();
                            PurchaseFragment2.resultFragment.setMessage(
                                    fragment.getString(R.string.contribute_thankyou)
                            );

                            // popBackStack is queued, not immediate, and the commit below is
                            // queued after it, so the old entry is removed before the message is
                            // added.
                            fragment.requireActivity()
                                    .getSupportFragmentManager()
                                    .popBackStack();

                            FragmentManager fm = fragment.requireActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(
                                    android.R.id.content,
                                    PurchaseFragment2.resultFragment,
                                    null
                            );
                            ft.addToBackStack(null);
                            ft.commit();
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
                // Same steps as the success path, only with the error_processing_your_transaction
                // text.
                fragment.requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PurchaseFragment2.resultFragment = new MessageFragment();
                            PurchaseFragment2.resultFragment.setMessage(
                                    fragment.getString(R.string.error_processing_your_transaction)
                            );

                            fragment.requireActivity()
                                    .getSupportFragmentManager()
                                    .popBackStack();

                            FragmentManager fm = fragment.requireActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(
                                    android.R.id.content,
                                    PurchaseFragment2.resultFragment,
                                    null
                            );
                            ft.addToBackStack(null);
                            ft.commit();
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
