package app.playlist;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;

/**
 * After the genres are saved, opens the service activation step for the holder's service
 * position, titled with the static GenreSetupFragment2.serviceName.
 */
public final class DialogShowTaskB implements Runnable {
    public final ListingHandler holder;

    public DialogShowTaskB(ListingHandler holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        ServiceActivateFragment.ActivateStepFragment activateStep =
                ServiceActivateFragment.ActivateStepFragment.newInstance(
                        holder.serviceIndex,
                        GenreSetupFragment2.serviceName
                );

        FragmentManager fm =
                holder.fragment
                        .getActivity()
                        .getSupportFragmentManager();

        GuidedStepSupportFragment.add(fm, activateStep);
    }
}
