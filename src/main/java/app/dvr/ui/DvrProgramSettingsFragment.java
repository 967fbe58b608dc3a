/*
 * Offers start-early and end-late padding for recording one program, then schedules the program on
 * confirm. onAttach loads the program from the "program" argument, the recording manager and every
 * label, which onCreateActions uses to build two rows, each with a list of sub-options. Picking an
 * option updates startOffsetMinutes or endOffsetMinutes and relabels its row through
 * setOptionValue. Confirming builds a padded copy of the program and schedules it when recording
 * is enabled. It then either opens a conflict dialog or shows a toast and closes the host dialog
 * and guided steps.
 */
package app.dvr.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import app.tv.playback.AppComponents;
import app.iptv.sync.RecordingManager;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.data.Program;
import com.solrorio.tv.util.ChannelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.N)
public final class DvrProgramSettingsFragment extends GuidedStepFragment {

	/**
	 * Confirming leaves this field unchanged; the padded times go into a new copy built in
	 * onGuidedActionClicked.
	 */
	public com.solrorio.tv.data.Program program;
	public RecordingManager scheduler;

	/**
	 * Minutes chosen through onSubGuidedActionClicked. Both start at 0, meaning no padding.
	 */
	public long startOffsetMinutes = 0;
	public long endOffsetMinutes = 0;

	public String title;
	public String startEarlyLabel;
	public String endLateLabel;
	public String noneLabel;
	public String oneMinuteLabel;
	public String fiveMinutesLabel;
	public String fifteenMinutesLabel;
	public String halfHourLabel;
	public String oneHourLabel;
	public String twoHoursLabel;
	public String threeHoursLabel;

	/**
	 * Kept by onCreateActions so that setOptionValue can change their descriptions directly
	 * instead of searching the action list.
	 */
	public GuidedAction startEarlyAction;
	public GuidedAction endLateAction;

	/**
	 * Writes the label into the kept parent action, then passes to notifyActionChanged the position found for row
	 * 100 (start) or 101 (end).
	 */
	public final void setOptionValue(String label, boolean isStartTime) {
        // These ids must match the row ids set in onCreateActions, since the position passed to
        // notifyActionChanged comes from looking them up.
        long optionId = 0;

        if (isStartTime) {
            startEarlyAction.setDescription(label);
            optionId = 100;
        } else {
            endLateAction.setDescription(label);
            optionId = 101;
        }

        notifyActionChanged(findActionPositionById(optionId));
    }

    @Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        GuidedAction.Builder action;

        // Start Early
        action = new GuidedAction.Builder(getActivity());
        // Ids 1-5 are start options and 6-12 are end options. onSubGuidedActionClicked maps each id to its minutes, so
        // ids here and the cases there must change together.
        action.id(100L);
        action.title(startEarlyLabel);
        // Starts as the none label, which matches the zero default of startOffsetMinutes.
        action.description(noneLabel);

        ArrayList<GuidedAction> optionActions = new ArrayList<>();

        GuidedAction.Builder option = new GuidedAction.Builder(getActivity());
        option.id(1L);
        option.title(noneLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(2L);
        option.title(oneMinuteLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(3L);
        option.title(fiveMinutesLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(4L);
        option.title(fifteenMinutesLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(5L);
        option.title(halfHourLabel);
        optionActions.add(option.build());

        action.subActions(optionActions);
        // Builds the row and keeps it in startEarlyAction in a single step, before it is added to
        // the list.
        actions.add(startEarlyAction = action.build());

        // End Late
        action = new GuidedAction.Builder(getActivity());
        action.id(101L);
        action.title(endLateLabel);
        action.description(noneLabel);

        // A new list is needed because the start row keeps the previous one as its sub actions.
        optionActions = new ArrayList<GuidedAction>();

        option = new GuidedAction.Builder(getActivity());
        option.id(6L);
        option.title(noneLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(7L);
        option.title(oneMinuteLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        // The end options skip five minutes, so id 8 maps to fifteen minutes in
        // onSubGuidedActionClicked, unlike id 3 on the start side.
        option.id(8L);
        option.title(fifteenMinutesLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(9L);
        option.title(halfHourLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(10L);
        option.title(oneHourLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(11L);
        option.title(twoHoursLabel);
        optionActions.add(option.build());

        option = new GuidedAction.Builder(getActivity());
        option.id(12L);
        option.title(threeHoursLabel);
        optionActions.add(option.build());

        action.subActions(optionActions);
        actions.add(endLateAction = action.build());
    }

    @Override
	public void onCreateButtonActions(List<GuidedAction> arrayList, Bundle savedInstanceState) {

				GuidedAction.Builder action = new GuidedAction.Builder(getActivity());
				action.clickAction(GuidedAction.ACTION_ID_OK);
				arrayList.add(action.build());

		action = new GuidedAction.Builder(getActivity());
		action.clickAction(GuidedAction.ACTION_ID_CANCEL);
		arrayList.add(action.build());

		
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {

		long id = action.getId();

		// -4 is the OK button from onCreateButtonActions, and -5 is Cancel, which only finishes
		// the steps.
		if (id == -4L) {
		    long startEarlyMs = TimeUnit.MINUTES.toMillis(startOffsetMinutes);
			long endLateMs = TimeUnit.MINUTES.toMillis(endOffsetMinutes);
			// The start moves earlier by the chosen padding. For example, a 10:00 program with 15
			// minutes early gives 9:45.
			long newStartTimeMs = program.getStartTimeUtcMillis() - startEarlyMs;

            if (newStartTimeMs < System.currentTimeMillis()) {
                newStartTimeMs = System.currentTimeMillis();
                // startEarlyMs is recomputed as the padding actually left. For a 10:00 program
                // with 5 minutes early and the clock at 9:58 it becomes 2 minutes. It turns
                // negative when the program has already begun.
                startEarlyMs = program.getStartTimeUtcMillis() - newStartTimeMs;
            }

            // The end is never clamped, so the end-late padding is added in full.
            long newEndTimeMs = program.getEndTimeUtcMillis() + endLateMs;
            // This local shadows the field, so from here on program means the padded copy.
            Program program = new Program.Builder(this.program)
                    .setStartTimeUtcMillis(newStartTimeMs)
                    .setEndTimeUtcMillis(newEndTimeMs)
                    .build();

            if (TvUtils.isRecordingEnabled(getContext())) {
                scheduler.scheduleProgram(program, startEarlyMs, endLateMs);
            }

            // The conflict check runs even when recording is disabled and nothing was scheduled.
            if (!scheduler.getProgramConflicts(program).isEmpty()) {
                Activity activity = getActivity();
                if (program == null) return;

				Bundle bundle = new Bundle();
				bundle.putParcelable("DvrHalfSizedDialogFragment.program", program);
				// The padded program is passed to the conflict dialog, so it sees the widened
				// window.
				ListEntry.showDialog(activity, new GenreParser.ProgramConflictFragment(), bundle, false, true);
            } else {
                Context context = getContext();
                String title = program.getTitle();
                long startTimeMs = program.getStartTimeUtcMillis();
                long endTimeMs = program.getEndTimeUtcMillis();
                // The message depends on the padded start. A clamped start equals the time read at
                // the clamp, which is never later than now, so a clamped program always gets the
                // current-program message with its end time.
                String message = startTimeMs > System.currentTimeMillis() ?
                        context.getString(R.string.dvr_msg_program_scheduled, title)
                        : context.getString(R.string.dvr_msg_current_program_scheduled,
                        title, ChannelUtils.toDateTimeString(endTimeMs, false));

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                // This is the same host-closing logic as dismissHost in DvrCustomScheduleFragment:
                // a GenreParser dialog on MainActivity, otherwise a parent DialogFragment.
                if (getActivity() instanceof MainActivity) {
                    DialogFragment hostDialog = ((MainActivity) getActivity()).mainScreenController.currentDialog;
                    if (hostDialog instanceof GenreParser) {
                        hostDialog.dismiss();
                    }
                } else {
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof DialogFragment) {
                        ((DialogFragment) fragment).dismiss();
                    }
                }
                finishGuidedStepFragments();
            }

		}

		else if (id == -5) 	finishGuidedStepFragments();
		}
	
	@Override
	public boolean onSubGuidedActionClicked(GuidedAction action) {

        // Each case sets one offset and relabels its row. The start cases cover ids 1 to 5 and the
        // end cases cover ids 6 to 12.
        switch ((int) action.getId()) {
            case 1:
                startOffsetMinutes = 0;
                setOptionValue(noneLabel, true);
                break;
            case 2:
                startOffsetMinutes = 1;
                setOptionValue(oneMinuteLabel, true);
                break;
            case 3:
                startOffsetMinutes = 5;
                setOptionValue(fiveMinutesLabel, true);
                break;
            case 4:
                startOffsetMinutes = 15;
                setOptionValue(fifteenMinutesLabel, true);
                break;
            case 5:
                startOffsetMinutes = 30;
                setOptionValue(halfHourLabel, true);
                break;
            case 6:
                endOffsetMinutes = 0;
                setOptionValue(noneLabel, false);
                break;
            case 7:
                endOffsetMinutes = 1;
                setOptionValue(oneMinuteLabel, false);
                break;
            case 8:
                endOffsetMinutes = 15;
                setOptionValue(fifteenMinutesLabel, false);
                break;
            case 9:
                endOffsetMinutes = 30;
                setOptionValue(halfHourLabel, false);
                break;
            case 10:
                endOffsetMinutes = 60;
                setOptionValue(oneHourLabel, false);
                break;
            case 11:
                endOffsetMinutes = 120;
                setOptionValue(twoHoursLabel, false);
                break;
            case 12:
                endOffsetMinutes = 180;
                setOptionValue(threeHoursLabel, false);
                break;
            // Any other id resets both offsets and both labels to none.
            default:
                startOffsetMinutes = 0;
                endOffsetMinutes = 0;
                setOptionValue(noneLabel, true);
                setOptionValue(noneLabel, false);
        }
        // Returning true collapses the sub-action list after the pick.
        return true;
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		scheduler = AppComponents.getInstance(getContext())
                .getRecordingManager();
		// With no program argument, the host activity is finished and the method returns early, so
		// the scheduler is set but the labels stay unset.
		program = getArguments().getParcelable("program");
		if (program == null) {
			getActivity().finish();
			return;
		}

		// The labels must be set here, because onAttach runs before onCreateActions, which reads
		// them when building the rows.
		title = getString(R.string.dvr_recording_settings_title);
		startEarlyLabel = getString(R.string.dvr_start_early_title);
		endLateLabel = getString(R.string.dvr_end_late_title);
		noneLabel = getString(R.string.dvr_recording_settings_time_none);
		oneMinuteLabel = getString(R.string.dvr_recording_settings_time_one_min);
		fiveMinutesLabel = getString(R.string.dvr_recording_settings_time_five_mins);
		fifteenMinutesLabel = getString(R.string.dvr_recording_settings_time_fifteen_mins);
		halfHourLabel = getString(R.string.dvr_recording_settings_time_half_hour);
		oneHourLabel = getString(R.string.dvr_recording_settings_time_one_hour);
		twoHoursLabel = getString(R.string.dvr_recording_settings_time_two_hours);
		threeHoursLabel = getString(R.string.dvr_recording_settings_time_three_hours);
	}

	@Override
	public GuidedActionsStylist onCreateButtonActionsStylist() {
        return new ButtonActionsStylist(true);
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = program.getTitle();
		// The subtitle puts the episode title and the description on separate lines, and the
		// program title becomes the breadcrumb.
		String subtitle = program.getEpisodeTitle() + "\n"
                + program.getDescription();
		return new GuidanceStylist.Guidance(this.title, subtitle, title, null);
	}
}
