/*
 * A leanback guided step that lists conflicting DVR recordings. getConflicts reads the fragment
 * arguments and asks the RecordingManager for either a program's conflicts or a channel time
 * range's conflicts. The recordings' program titles become the guidance text. The single OK action
 * dismisses the enclosing dialog fragment, or else ends the guided steps.
 */
package dialog;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.iptv.sync.RecordingManager;
import app.recording.data.Recording;
import app.tv.playback.AppComponents;

import com.solrorio.tv.R;
import com.solrorio.tv.data.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * The DVR's conflict step: the recordings that get no tuner in the time of a new recording, from
 * the arguments "DvrHalfSizedDialogFragment.program" (a program) or ".channel_id",
 * ".start_time_ms" and ".end_time_ms" (a time range of a channel). OK closes the dialog.
 */
public class ControllerState extends GuidedStepFragment {
    public static final String KEY_PROGRAM = "DvrHalfSizedDialogFragment.program";
    public static final String KEY_CHANNEL_ID = "DvrHalfSizedDialogFragment.channel_id";
    public static final String KEY_START_TIME = "DvrHalfSizedDialogFragment.start_time_ms";
    public static final String KEY_END_TIME = "DvrHalfSizedDialogFragment.end_time_ms";

    /** The conflicting recordings named by the arguments. */
    public List<Recording> getConflicts() {
        // A fragment without arguments shows no conflicts.
        Bundle args = getArguments();
        if (args == null) {
            return new ArrayList<>();
        }
        RecordingManager manager = AppComponents.getInstance(getActivity()).getRecordingManager();
        // A program argument takes precedence, and the time range keys are then ignored.
        Program program = args.getParcelable(KEY_PROGRAM);
        if (program != null) {
            return manager.getProgramConflicts(program);
        }
        // Missing keys read as 0 through getLong.
        return manager.getConflictingRecordings(args.getLong(KEY_CHANNEL_ID),
                args.getLong(KEY_START_TIME), args.getLong(KEY_END_TIME));
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        ArrayList<String> titles = new ArrayList<>();
        for (Recording recording : getConflicts()) {
            // Only the titles are shown, in the order the manager returned the recordings.
            titles.add(recording.programTitle);
        }
        // The titles are joined with ", " into the description; with no conflicts the join is
        // empty.
        return new GuidanceStylist.Guidance(getString(R.string.dvr_conflict_title),
                getString(R.string.dvr_conflict_desc, TextUtils.join(", ", titles)), null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // OK is the only action, and any click closes the step.
        actions.add(new GuidedAction.Builder(getActivity()).clickAction(GuidedAction.ACTION_ID_OK).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Inside a dialog fragment the whole dialog is dismissed; otherwise only the guided step
        // fragments are finished.
        Fragment parent = getParentFragment();
        if (parent instanceof DialogFragment) {
            ((DialogFragment) parent).dismiss();
        } else {
            finishGuidedStepFragments();
        }
    }
}
