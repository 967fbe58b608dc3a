package app.playlist;

import com.solrorio.tv.R;

/**
 * Shows the canceled-transaction message as a new screen in the activity's content area.
 */
public final class CanceledTransactionTask implements Runnable {
    public final PurchaseFragment2 fragment;

    public CanceledTransactionTask(PurchaseFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            // The new message fragment replaces whatever the shared static resultFragment held
            // before.
            PurchaseFragment2.resultFragment = new MessageFragment();
            PurchaseFragment2.resultFragment.t(fragment.getString(R.string.transaction_canceled));
            fragment.requireActivity().getSupportFragmentManager().P();
            androidx.fragment.app.h0 fm = fragment.requireActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 ft = new androidx.fragment.app.a_2(fm);
            ft.e(android.R.id.content, PurchaseFragment2.resultFragment, null);
            ft.c(null);
            ft.h();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
