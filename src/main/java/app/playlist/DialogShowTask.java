package app.playlist;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;

/**
 * After the genres are saved, opens the service activation step for the holder's service
 * position and the static GenreSetupFragment.serviceName.
 */
public final class DialogShowTask implements Runnable {
    public final ListingHandler holder;

    public DialogShowTask(ListingHandler holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        ServiceActivateFragment.ActivateStepFragment activateStep =
                ServiceActivateFragment.ActivateStepFragment.newInstance(
                        holder.serviceIndex,
                        GenreSetupFragment.serviceName
                );

        FragmentManager fm =
                holder.fragment
                        .getActivity()
                        .getSupportFragmentManager();

        GuidedStepSupportFragment.add(fm, activateStep);
    }
}
