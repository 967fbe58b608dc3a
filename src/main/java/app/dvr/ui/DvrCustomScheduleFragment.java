/*
 * Builds a leanback guided step that records one channel over a hand-picked window, either once or
 * on each day of a date range. onAttach resolves the channel from the "channel" argument before
 * onCreateActions builds a type chooser, two date pickers and two time pickers, and keeps the
 * pickers in public fields. A click on a type option stores its id in the static selectedType.
 * Confirming reads all four pickers, merges each date with its time, and schedules one recording
 * or one per day through the RecordingManager. If any scheduled span conflicts, a ControllerState
 * step is added to the half-sized dialog host; otherwise a toast is shown and the host dialog and
 * guided steps are closed.
 */
package app.dvr.ui;

import android.annotation.TargetApi;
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
import androidx.leanback.widget.GuidedDatePickerAction;

import app.tv.playback.AppComponents;
import dialog.ControllerState;
import com.solrorio.tv.data.Channel;
import picker.PickerActionsStylist;
import picker.TimePickerAction;
import app.playlist.PrefsHelper;
import app.iptv.sync.RecordingManager;
import app.recording.data.Recording;

import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.MainActivity;
import com.solrorio.tv.R;
import com.solrorio.tv.util.ChannelUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
public final class DvrCustomScheduleFragment extends GuidedStepFragment {

	/**
	 * Set in onAttach and read by both the confirm handler and onCreateGuidance, which call
	 * methods on it directly.
	 */
	public Channel channel;
	public String title;
	
	/**
	 * The four pickers are kept by onCreateActions so that onGuidedActionClicked can read their
	 * current values when the user confirms.
	 */
	public GuidedDatePickerAction startDate;
	public TimePickerAction startTime;
	public GuidedDatePickerAction endDate;
	public TimePickerAction endTime;

    /**
     * Id of the chosen type option, written by onSubGuidedActionClicked. 0 means nothing chosen yet, and confirming then
     * only shows a warning. Being static, the value is shared by every instance of this fragment
     * for the life of the process.
     */
    public static long selectedType;

    /**
     * Closes whatever hosts this step: on MainActivity, the controller's current dialog if it is a
     * GenreParser; elsewhere, the parent fragment if it is a DialogFragment. In any other case
     * nothing is dismissed.
     */
    public final void dismissHost() {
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
    }

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The current instant seeds all four pickers, so an untouched form starts and ends at the
        // same minute today.
        long time = new Date().getTime();
        GuidedAction.Builder action;

        {
            ArrayList<GuidedAction> typeOptions = new ArrayList<>();

            action = new GuidedAction.Builder(getActivity());
            // Option ids 501 and 502 fall in the 501..503 range that onSubGuidedActionClicked stores into selectedType.
            // 500 is the parent row whose position onSubGuidedActionClicked looks up to show the chosen label.
            action.id(501L);
            action.title(getString(R.string.dvr_custom_sched_type_once));
            action.multilineDescription(true);
            // checkSetId 1 groups both options so that checking one unchecks the other. The
            // initial checks come from preferences, but selectedType changes only on a click, so a
            // pre-checked option still counts as unchosen until the user picks it.
            action.checkSetId(1);
            action.checked(PrefsHelper.getOnceSetting(getActivity()));
            typeOptions.add(action.build());

            action = new GuidedAction.Builder(getActivity());
            action.id(502L);
            action.title(getString(R.string.dvr_custom_sched_type_daily));
            action.multilineDescription(true);
            action.checkSetId(1);
            action.checked(PrefsHelper.getDailySetting(getActivity()));
            typeOptions.add(action.build());

            action = new GuidedAction.Builder(getActivity());
            action.id(500L);
            action.title(getString(R.string.dvr_custom_sched_type));
            action.multilineDescription(true);

            action.subActions(typeOptions);
            actions.add(action.build());
        }

        // Start Date / Time
        {
            action = new GuidedAction.Builder(getActivity());
            action.id(400L);
            action.title("Start Date / Time");
            action.focusable(false);
            action.infoOnly(true);
            action.multilineDescription(true);
            action.enabled(false);

            // The start header is built but not added to the list
            action.build();

            // Start Date
            startDate = new GuidedDatePickerAction.Builder(getActivity())
                    .id(100L)
                    .title(getString(R.string.dvr_custom_start_date_title))
                    .date(time)
                    .minDate(Long.MIN_VALUE)
                    .maxDate(Long.MAX_VALUE)
                    .build();
            // The date range from Long.MIN_VALUE to Long.MAX_VALUE leaves the picker unbounded, so
            // past days can be chosen; the confirm handler later moves past starts up to now.
            actions.add(startDate);

            // Start Time
            TimePickerAction.Builder timeBuilder = new TimePickerAction.Builder(getActivity());
            // Only the hour and minute of this value are used later, through mergeDateAndTime; its
            // date part is replaced by the date picker's day.
            timeBuilder.time(time);
            timeBuilder.title(getString(R.string.dvr_custom_start_time_title));
            timeBuilder.id(200);

            startTime = timeBuilder.build();
            actions.add(startTime);
        }

        // End Date / Time
        {
            action = new GuidedAction.Builder(getActivity());
            action.id(401L);
            // With an empty title and no focus, this disabled row only separates the end pickers
            // from the start pickers.
            action.title("");
            action.focusable(false);
            action.infoOnly(true);
            action.multilineDescription(true);
            action.enabled(false);

            actions.add(action.build());

            // End Date
            endDate = new GuidedDatePickerAction.Builder(getActivity())
                    .id(101L)
                    .title(getString(R.string.dvr_custom_end_date_title))
                    .date(time)
                    .minDate(Long.MIN_VALUE)
                    .maxDate(Long.MAX_VALUE)
                    .build();
            actions.add(endDate);

            // End Time
            TimePickerAction.Builder timeBuilder = new TimePickerAction.Builder(getActivity());
            timeBuilder.time(time);
            timeBuilder.title(getString(R.string.dvr_custom_end_time_title));
            timeBuilder.id(201);

            endTime = timeBuilder.build();
            actions.add(endTime);
        }

	}

	@Override
	public void onCreateButtonActions(List<GuidedAction> arrayList, Bundle savedInstanceState) {

				// -4 is the confirm id that onGuidedActionClicked schedules on, and -5 only finishes.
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
	
		// With recording disabled, an OK click matches neither branch, so nothing is scheduled and
		// the step stays open.
		if (TvUtils.isRecordingEnabled(getContext()) && id == -4) {
        	Toast mToast;

        	RecordingManager scheduler = AppComponents.getInstance(getContext())
					.getRecordingManager();

            if (selectedType == 0) {
                mToast = Toast.makeText(getActivity(), getString(R.string.dvr_custom_sched_type_select), Toast.LENGTH_LONG);
                mToast.show();
                return;
            }

			long finalStartDateMS = startDate.getDate();
    		long finalStartTimeMS = startTime.getTime();

    		formatTime(finalStartDateMS);
    		formatTime(finalStartTimeMS);

            long finalEndDateMS = endDate.getDate();
            long finalEndTimeMS = endTime.getTime();

            formatTime(finalEndDateMS);
            formatTime(finalEndTimeMS);

            // Each instant takes its day from a date picker and its hour and minute from a time
            // picker. In the once branch these two values are the whole window; in the daily
            // branch they only bound the range of days.
            long startTimeMs = mergeDateAndTime(new Date(finalStartDateMS), new Date(finalStartTimeMS)).getTime();
            long endTimeMs = mergeDateAndTime(new Date(finalEndDateMS), new Date(finalEndTimeMS)).getTime();


            // Any type id above 501, which includes 502, schedules one recording for each day of
            // the range.
            if (selectedType > 501) {
                List<Date> s_datelist = getDates(new Date(startTimeMs), new Date(endTimeMs));
                List<Recording> existing_recordings = new ArrayList<Recording>();

                for (int i = 0; i < s_datelist.size(); i++) {
                    // get all the dates and do the scheduling
                    Date mergedStart = mergeDateAndTime(s_datelist.get(i), new Date(finalStartTimeMS));

                    Date mergedEnd = mergeDateAndTime(s_datelist.get(i), new Date(finalEndTimeMS));
                    long dayStartMs = mergedStart.getTime();
                    long dayEndMs = mergedEnd.getTime();

                    // A slot that is already under way starts now instead of in the past.
                    if (dayStartMs < System.currentTimeMillis()) {
                        dayStartMs = System.currentTimeMillis();
                    }
                    // The check uses the start before the clamp. For example, 23:00 to 01:00 becomes 23:00 to
                    // 01:00 the next day, and equal times give a full 24 hours.
                    if (dayEndMs <= mergedStart.getTime()) {
                        // The end time falls on the next day
                        dayEndMs = getDaysLater(1, new Date(dayEndMs)).getTime();
                    }
                    // A slot that has already ended is skipped.
                    if (dayEndMs <= dayStartMs) {
                        continue;
                    }
                    scheduler.scheduleChannelRecording(channel, dayStartMs, dayEndMs);
                    // Conflicts from every day are pooled, so one clash on any day sends the user
                    // to the conflict step, while the other days stay scheduled.
                    existing_recordings.addAll(scheduler.getConflictingRecordings(channel.getId(), dayStartMs, dayEndMs));
                }
                if (!existing_recordings.isEmpty()) {
                    ControllerState program = new ControllerState();
                    Bundle bundle = new Bundle();
                    // The conflict step receives the overall window, from the first day's start to
                    // the last day's end, not any single day's slot.
                    bundle.putLong("DvrHalfSizedDialogFragment.channel_id", channel.getId());
                    bundle.putLong("DvrHalfSizedDialogFragment.start_time_ms", startTimeMs);
                    bundle.putLong("DvrHalfSizedDialogFragment.end_time_ms", endTimeMs);
                    program.setArguments(bundle);
                    GuidedStepFragment.add(getFragmentManager(), program, R.id.halfsized_dialog_host);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.dvr_custom_scheduled), Toast.LENGTH_SHORT).show();
                    dismissHost();
                    finishGuidedStepFragments();
                }

            } else if (selectedType == 501) {  // one time

                // A start in the past is moved to now. An end not after that start fails with a
                // toast and leaves the form open. For example, 18:00 to 17:00 on the same day
                // fails here instead of wrapping to the next day as the daily branch does.
                if (startTimeMs < System.currentTimeMillis()) {
                    startTimeMs = System.currentTimeMillis();
                }
                if (endTimeMs <= startTimeMs) {
                    mToast = Toast.makeText(getActivity(), getString(R.string.dvr_custom_failed), Toast.LENGTH_SHORT);
                    mToast.show();
                    return;
                }

                if (TvUtils.isRecordingEnabled(getContext())) {
                    scheduler.scheduleChannelRecording(channel, startTimeMs, endTimeMs);
                }

                // Conflicts are looked up for the same clamped window that was just scheduled.
                List<Recording> existing_recordings = scheduler.getConflictingRecordings(channel.getId(), startTimeMs, endTimeMs);
                if (!existing_recordings.isEmpty()) {
                    ControllerState program = new ControllerState();
                    Bundle bundle = new Bundle();
                    bundle.putLong("DvrHalfSizedDialogFragment.channel_id", channel.getId());
                    bundle.putLong("DvrHalfSizedDialogFragment.start_time_ms", startTimeMs);
                    bundle.putLong("DvrHalfSizedDialogFragment.end_time_ms", endTimeMs);
                    program.setArguments(bundle);
                    GuidedStepFragment.add(getFragmentManager(), program, R.id.halfsized_dialog_host);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.dvr_custom_scheduled), Toast.LENGTH_SHORT).show();
                    dismissHost();
                    finishGuidedStepFragments();
                }

            }

        }

		else if (id == -5) 	finishGuidedStepFragments();
		}


	/**
	 * Calendar.add on DATE keeps the wall-clock time, so one day later across a daylight-saving
	 * change is not always 24 hours.
	 */
	private Date getDaysLater(int daysLater, Date inputDate) {
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(inputDate);
    calendar.add(Calendar.DATE, daysLater);
    return calendar.getTime();
	}
	public static void formatTime(long timeinMS) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeinMS);
            formatter.format(cal.getTime());
		}

	/**
	 * Keeps the year, month and day of the first argument and takes only the hour and minute of
	 * the second, zeroing seconds and milliseconds in the default time zone. For example, the
	 * picked day with a time of 14:37:22 gives 14:37:00 on that day.
	 */
	public static Date mergeDateAndTime(Date dateWithWantedDate, Date dateWithWantedTime) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(dateWithWantedDate);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(dateWithWantedTime);

        cal1.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
        cal1.set(Calendar.MINUTE, cal2.get(Calendar.MINUTE));
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        Date mergedDateAndTime = cal1.getTime();
        return mergedDateAndTime;
    }
	/**
	 * The loop adds the current instant and steps forward one day at a time, while it is before
	 * the end and still on a different calendar day. For example, a range from Monday 23:00 to
	 * Wednesday 01:00 yields Monday 23:00, Tuesday 23:00 and then Wednesday 01:00.
	 */
	public static List<Date> getDates(Date dateform, Date dateto){
           List<Date> dates = new ArrayList<Date>();

           Calendar cal1 = ChannelUtils.toCalendar(dateform);
           Calendar cal2 = ChannelUtils.toCalendar(dateto);

           // one entry per day of the range, the last one included
           while(cal1.before(cal2) && (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)
                   || cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR))){
             dates.add(cal1.getTime());
             cal1.add(Calendar.DATE, 1);
           }
		   // The end instant is always appended, so the list is never empty; when both ends fall
		   // on the same day it holds only that entry.
		   dates.add(cal2.getTime());
           return dates;
       }
       
	@Override
	public long onGuidedActionEditedAndProceed(GuidedAction action) {
		 // Returning ACTION_ID_CURRENT keeps focus on the edited picker instead of moving to the
		 // next action.
		 return GuidedAction.ACTION_ID_CURRENT;
	 }

	@Override
	public boolean onSubGuidedActionClicked(GuidedAction action) {
        long id = action.getId();

        // Only ids 501 to 503 are handled. Any other sub action leaves selectedType unchanged but
        // still returns true.
        if (id >= 501 && id <= 503) {
            selectedType = id;

            try {

                // Row 500 shows the chosen option's title as its description. A position of -1
                // means the row is absent, and the label update is skipped.
                int position = findActionPositionById(500);

                if (position > -1) {
                    getActions().get(position).setDescription(action.getTitle());

                    // The row refresh is posted to the UI thread. Errors here and in the outer
                    // block are printed, not rethrown, so a click never crashes the step.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyActionChanged(position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }

        // Returning true tells the guided step to collapse the sub-action list after the pick.
        return true;
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		AppComponents.getInstance(getContext())
				.getRecordingManager();
		// Bundle.getLong yields 0 when the key is missing, and the channel lookup uses that id as
		// given.
		long channelId = getArguments().getLong("channel");
		channel = AppComponents.getInstance(getContext())
				.getChannelDataManager().getChannel(channelId);

		// The heading is loaded here because onCreateGuidance runs after attach and reads this
		// field.
		title = getString(R.string.dvr_recording_settings_title);
	}

	@Override
	public GuidedActionsStylist onCreateButtonActionsStylist() {
        return new ButtonActionsStylist(true);
	}

	@Override
	public GuidedActionsStylist onCreateActionsStylist() {
		return new PickerActionsStylist();
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		// The local title, holding the channel number and name, fills the breadcrumb slot, while
		// the field title becomes the guidance heading.
		String title = channel.getDisplayNumber() + " - " + channel.getDisplayName();
		return new GuidanceStylist.Guidance(this.title, "", title, null);
	}
}
