/*
 * Shows the same premium thank-you MessageFragment as PremiumThankYouTask, through the same
 * pop-then-replace sequence on the activity's fragment manager. onPurchaseResult posts it when
 * billingResponse is true, premiumBilling is set and the code is 0 or 7. Exceptions are printed
 * and dropped.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;

import com.solrorio.tv.R;

public final class ThankYouTask2 implements Runnable {
    public final PurchaseStatusFragment fragment;

    public ThankYouTask2(PurchaseStatusFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        try {
            PurchaseStatusFragment.resultFragment = new MessageFragment();
            PurchaseStatusFragment.resultFragment.setMessage(fragment.getString(R.string.billing_thank_you_premium_desc));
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
