/*
 * A Runnable posted to the UI thread by PurchaseFragment when a billing response is neither
 * success, user-cancel nor already-owned. It replaces the screen with a MessageFragment showing
 * the transaction_problem text and the numeric code; for example, code 3 gives that text followed
 * by " ERROR : 3".
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class ErrorMessageRunnable implements Runnable {

    public final PurchaseFragment purchaseFragment;
    public final int errorCode;

    @Override
    public final void run() {
        final PurchaseFragment purchaseFragment = this.purchaseFragment;
        int errorCode = this.errorCode;
        try {
            // The new fragment is stored in PurchaseFragment's static field. The current
            // back-stack entry is popped, then android.R.id.content is replaced and the
            // transaction is pushed so Back leaves the message. Any exception is only printed.
            purchaseFragment.messageFragment = new MessageFragment();
            purchaseFragment.messageFragment.setMessage(purchaseFragment.getString(R.string.transaction_problem) + " ERROR : " + errorCode);
            purchaseFragment.requireActivity().getSupportFragmentManager().popBackStack();
            FragmentManager childFragmentManager = purchaseFragment.requireActivity().getSupportFragmentManager();
            childFragmentManager.getClass();
            FragmentTransaction backStackRecord = childFragmentManager.beginTransaction();
            backStackRecord.replace(android.R.id.content, purchaseFragment.messageFragment, null);
            backStackRecord.addToBackStack(null);
            backStackRecord.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ErrorMessageRunnable(PurchaseFragment purchaseFragment, int errorCode) {
        this.purchaseFragment = purchaseFragment;
        this.errorCode = errorCode;
    }
}
