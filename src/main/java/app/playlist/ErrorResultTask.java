/*
 * Shows the error-processing message in place of the purchase status screen. It reaches that
 * fragment through the PurchaseSetupListener it was built with and stores the new MessageFragment
 * in PurchaseStatusFragment.resultFragment, using the same pop-then-replace sequence as the other
 * result tasks.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class ErrorResultTask implements Runnable {
    public final PurchaseSetupListener listener;

    public ErrorResultTask(PurchaseSetupListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            // A detached fragment makes getString or requireActivity throw; the catch below prints
            // it, and the screen does not change.
            PurchaseStatusFragment fragment = listener.fragment;
            PurchaseStatusFragment.resultFragment = new MessageFragment();
            PurchaseStatusFragment.resultFragment.setMessage(fragment.getString(R.string.error_processing_your_transaction));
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
