/*
 * Replaces the purchase status screen with a MessageFragment carrying the transaction-canceled
 * text. PurchaseStatusFragment.onPurchaseResult posts it to the UI thread for error code 1. Any
 * exception, such as one from a detached fragment, is printed and dropped.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class CanceledTask implements Runnable {
    public final PurchaseStatusFragment fragment;

    public CanceledTask(PurchaseStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            PurchaseStatusFragment.resultFragment = new MessageFragment();
            PurchaseStatusFragment.resultFragment.setMessage(fragment.getString(R.string.transaction_canceled));
            // Popping first drops the top back-stack entry, so the message takes its place instead
            // of stacking above it.
            fragment.requireActivity().getSupportFragmentManager().popBackStack();
            FragmentTransaction transaction = fragment.requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, PurchaseStatusFragment.resultFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
