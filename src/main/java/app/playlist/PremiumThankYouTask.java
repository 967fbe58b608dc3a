package app.playlist;

import androidx.fragment.app.BackStackRecord;

import com.solrorio.tv.R;

/**
 * Shows the premium thank-you message as the shared result fragment.
 */
public final class PremiumThankYouTask implements Runnable {
    public final PurchaseStatusFragment fragment;

    public PremiumThankYouTask(PurchaseStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            // A fresh fragment per run; exceptions, such as requireActivity on a detached
            // fragment, are printed and dropped.
            PurchaseStatusFragment.resultFragment = new MessageFragment();
            PurchaseStatusFragment.resultFragment.setMessage(fragment.getString(R.string.billing_thank_you_premium_desc));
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
