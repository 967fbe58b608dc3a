package app.playlist;

import com.solrorio.tv.R;

/**
 * Shows the thank-you message as a new screen in the activity's content area. Any exception is
 * printed and ignored.
 */
public final class ThankYouTask implements Runnable {
    public final PurchaseFragment2 fragment;

    public ThankYouTask(PurchaseFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            // The new message fragment replaces whatever the shared static resultFragment held.
            PurchaseFragment2.resultFragment = new MessageFragment();
            PurchaseFragment2.resultFragment.t(fragment.getString(R.string.contribute_thankyou));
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
