/*
 * Replaces the purchase screen with a MessageFragment saying the transaction was canceled, and
 * keeps it in the static PurchaseFragment2.resultFragment.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class CanceledTransactionTask implements Runnable {
    public final PurchaseFragment2 fragment;

    public CanceledTransactionTask(PurchaseFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            PurchaseFragment2.resultFragment = new MessageFragment();
            PurchaseFragment2.resultFragment.setMessage(fragment.getString(R.string.transaction_canceled));
            // popBackStack and the commit below are both queued on the FragmentManager and run in
            // that order, so the top back-stack entry goes before the message is added on a new
            // entry that Back closes; any exception, including requireActivity on a detached
            // fragment, is printed.
            fragment.requireActivity().getSupportFragmentManager().popBackStack();
            FragmentManager fm = fragment.requireActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(android.R.id.content, PurchaseFragment2.resultFragment, null);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
