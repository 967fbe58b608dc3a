/*
 * Runs one of several UI actions on a target object, chosen by an integer kind. Kind 1 refreshes a
 * Menu, 2 starts the launch intent from an onboarding activity, and 3 tells every recommendation
 * listener it was updated. Kind 0 does nothing, and any other value hides overlay 2 and shows
 * overlay 16 on a main screen controller.
 */
package app.tv.playback;

import com.solrorio.tv.menu.Menu;
import com.solrorio.tv.onboarding.OnboardingActivity;
import com.solrorio.tv.recommendation.RecommendationManager;
import com.solrorio.tv.ui.MainScreenController;
import com.solrorio.tv.util.LaunchIntents;

import java.util.ArrayList;

public final class UiActionTask implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * The target's type must match the kind, since each case casts it; a mismatch throws
     * ClassCastException when the task runs.
     */
    public UiActionTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                break;
            }
            case 1: {
                Menu menu = (Menu) target;
                menu.update(true);
                break;
            }
            case 2: {
                OnboardingActivity activity = (OnboardingActivity) target;
                activity.startActivity(LaunchIntents.START_INTENT);
                break;
            }
            case 3:
                // Listeners are notified in list order on whichever thread runs this task.
                ArrayList<RecommendationManager.Listener> listeners = ((RecommendationManager) target).listeners;
                for (RecommendationManager.Listener listener : listeners) {
                    listener.onUpdated();
                }
                break;
            default: {
                MainScreenController controller = (MainScreenController) target;
                controller.hideOverlay(2);
                controller.showOverlay(16);
                break;
            }
        }
    }
}
