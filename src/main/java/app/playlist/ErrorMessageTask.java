/*
 * Replaces the purchase screen with a MessageFragment reporting a failed transaction and its
 * billing error code, stored in PurchaseFragment2.resultFragment; the queued pop runs before the
 * replace, and exceptions are printed.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class ErrorMessageTask implements Runnable {
    public final PurchaseFragment2 fragment;
    public final int errorCode;

    public ErrorMessageTask(PurchaseFragment2 fragment, int errorCode) {
        this.fragment = fragment;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        try {
            PurchaseFragment2.resultFragment = new MessageFragment();
            // With errorCode 6, for example, the text is the transaction_problem string followed
            // by " ERROR : 6".
            PurchaseFragment2.resultFragment.setMessage(fragment.getString(R.string.transaction_problem) + " ERROR : " + errorCode);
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
