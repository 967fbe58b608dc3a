/*
 * Replaces the purchase status screen with a MessageFragment that reports a failed transaction
 * together with its numeric code. onPurchaseResult posts it for every code it does not send to the
 * cancel or thank-you tasks. The new fragment is stored in PurchaseStatusFragment.resultFragment,
 * and exceptions are printed and dropped.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class ErrorCodeTask implements Runnable {
    public final PurchaseStatusFragment fragment;
    public final int errorCode;

    public ErrorCodeTask(PurchaseStatusFragment fragment, int errorCode) {
        this.fragment = fragment;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        try {
            PurchaseStatusFragment.resultFragment = new MessageFragment();
            // The code is appended raw: errorCode 4 gives the transaction_problem text followed by
            // " ERROR : 4".
            PurchaseStatusFragment.resultFragment.setMessage(fragment.getString(R.string.transaction_problem) + " ERROR : " + errorCode);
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
