/*
 * Shows a MessageFragment with the contribute thank-you text in place of the purchase screen,
 * stored in PurchaseFragment2.resultFragment. The pop and the replace are queued on the
 * FragmentManager in that order, so the top back-stack entry is dropped first and the message sits
 * on a new entry that Back closes; exceptions, such as requireActivity on a detached fragment, are
 * printed.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import com.solrorio.tv.R;

public final class ThankYouTask implements Runnable {
    public final PurchaseFragment2 fragment;

    public ThankYouTask(PurchaseFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            PurchaseFragment2.resultFragment = new MessageFragment();
            PurchaseFragment2.resultFragment.setMessage(fragment.getString(R.string.contribute_thankyou));
            fragment.requireActivity().getSupportFragmentManager().popBackStack();
            androidx.fragment.app.FragmentManager fm = fragment.requireActivity().getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(android.R.id.content, PurchaseFragment2.resultFragment, null);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
