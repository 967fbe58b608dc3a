/*
 * Replaces the subscription purchase screen with a message screen that says the transaction was
 * cancelled. It pops the back stack first and then pushes the new message fragment, so pressing
 * back leaves the message rather than returning to the purchase.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

/**
 * Posted to the UI thread by PurchaseFragment when the user cancelled the subscription purchase
 * (response code 1): shows the cancelled-transaction message as PurchaseFragment's message screen.
 */
public final class TunerUris implements Runnable {
    public final PurchaseFragment purchaseFragment;

    public TunerUris(PurchaseFragment purchaseFragment) {
        this.purchaseFragment = purchaseFragment;
    }

    @Override
    public final void run() {
        try {
            // The message screen is kept in a static field of PurchaseFragment, and a new instance
            // replaces it on each run.
            PurchaseFragment.messageFragment = new MessageFragment();
            PurchaseFragment.messageFragment.setMessage(purchaseFragment.getString(R.string.transaction_canceled));
            // The pop is only scheduled, but it is executed before the transaction committed
            // below, so the message replaces the popped screen.
            purchaseFragment.requireActivity().getSupportFragmentManager().popBackStack();
            FragmentTransaction transaction = purchaseFragment.requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, PurchaseFragment.messageFragment, null);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
