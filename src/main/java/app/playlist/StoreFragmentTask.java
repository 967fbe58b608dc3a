/*
 * Swaps the current screen for the fragment stored in the static PremiumFragment.resultFragment,
 * which has to be set before this runs because this task never creates it. The queued pop removes
 * the top back-stack entry before the replace, the new entry lets Back close the result, and any
 * exception is printed.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

public final class StoreFragmentTask implements Runnable {
    public final PremiumFragment owner;

    public StoreFragmentTask(PremiumFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.requireActivity().getSupportFragmentManager().popBackStack();
            androidx.fragment.app.FragmentManager fm = owner.requireActivity().getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(
                    android.R.id.content,
                    PremiumFragment.resultFragment,
                    null
            );
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
