package app.playlist;

import androidx.fragment.app.BackStackRecord;

import com.solrorio.tv.R;

/**
 * Shows the setup error message as the shared result fragment.
 */
public final class ErrorResultTask implements Runnable {
    public final PurchaseListener listener;

    public ErrorResultTask(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        try {
            PurchaseStatusFragment fragment = listener.fragment;
            // A fresh fragment per run; exceptions, such as requireActivity on a detached
            // fragment, are printed and dropped.
            PurchaseStatusFragment.resultFragment = new MessageFragment();
            PurchaseStatusFragment.resultFragment.setMessage(fragment.getString(R.string.error_processing_your_transaction));
            fragment.requireActivity().getSupportFragmentManager().P();
            BackStackRecord transaction = new BackStackRecord(fragment.requireActivity().getSupportFragmentManager());
            transaction.e(android.R.id.content, PurchaseStatusFragment.resultFragment, null);
            transaction.c(null);
            transaction.h();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
