/*
 * Inflates the half-sized layout and, on first creation only, adds the step from
 * onCreateGuidedStepFragment into its host view with this dialog's arguments. Subclasses pick the
 * step by overriding that method.
 */
package app.dvr.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.GuidedStepFragment;

import com.solrorio.tv.R;

import dialog.ControllerState;
import ui.HostDialog;

/**
 * The DVR's half-sized dialog: it hosts one DVR guided step in halfsized_dialog_host and hands
 * it its own arguments. The DVR steps dismiss it when they are done.
 */
public class GenreParser extends HostDialog {

    /** The step the dialog shows. */
    public GuidedStepFragment onCreateGuidedStepFragment() {
        return new ControllerState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.halfsized_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the step itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            GuidedStepFragment step = onCreateGuidedStepFragment();
            // The arguments are set before the step is added, so the step can read them when it is
            // created.
            step.setArguments(getArguments());
            GuidedStepFragment.add(getChildFragmentManager(), step, R.id.halfsized_dialog_host);
        }
    }

    /** Tells that a scheduled program overlaps recordings that then have no tuner left. */
    public static class ProgramConflictFragment extends GenreParser {
    }

    /** Schedules a custom recording of the channel of the "channel" argument. */
    public static class CustomScheduleFragment extends GenreParser {
        @Override
        public GuidedStepFragment onCreateGuidedStepFragment() {
            return new DvrCustomScheduleFragment();
        }
    }
}
