/*
 * Replaces the purchase screen with a thank-you message. It builds a new MessageFragment, stores
 * it in PurchaseFragment's static field, pops the back stack, then swaps the fragment into the
 * content view as a new back-stack entry.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

/**
 * Posted to the UI thread by PurchaseFragment when the store reports the subscription as already
 * owned (response code 7): the premium thank-you message is shown, as for a completed purchase.
 */
public final class AlreadyOwnedRunnable implements Runnable {
    public final PurchaseFragment purchaseFragment;

    public AlreadyOwnedRunnable(PurchaseFragment purchaseFragment) {
        this.purchaseFragment = purchaseFragment;
    }

    @Override
    public final void run() {
        try {
            PurchaseFragment.messageFragment = new MessageFragment();
            PurchaseFragment.messageFragment.setMessage(purchaseFragment.getString(R.string.billing_thank_you_premium_desc));
            // The pop runs before the replace, so the new message sits in place of the popped
            // entry.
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
