package app.playlist;

import com.solrorio.tv.R;

/**
 * Shows a transaction-problem message that includes the numeric error code. Any exception is
 * printed and ignored.
 */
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
            // For example, errorCode 7 gives the problem text followed by " ERROR : 7".
            PurchaseFragment2.resultFragment.t(fragment.getString(R.string.transaction_problem) + " ERROR : " + errorCode);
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
