/*
 * Builds a leanback guided-step screen of program-guide settings and saves each choice as soon as
 * it is picked. onCreateActions reads the stored values and builds the top-level rows, three of
 * which hold sub-action lists whose ids encode the choice: sync-frequency entries use their array
 * index, guide-offset entries use minutes plus 1800, and cue-offset entries use minutes plus 4800.
 * onSubGuidedActionClicked decodes those id ranges, writes the preference, rewrites the parent
 * row's text and, for frequency, reschedules the background sync jobs. Checkbox rows are saved in
 * onGuidedActionClicked, and the manual update row starts ClearEpgDataTask, which deletes stored
 * programs off the main thread and then requests a new sync.
 */
package app.playlist;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import java.util.List;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.leanback.widget.Action;

import com.solrorio.tuner.sync.AbstractEpgSyncJob;
import com.solrorio.tuner.sync.GalmetixTunerEpgService;
import com.solrorio.tuner.sync.DvrSyncService;
import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tv.R;
import tvcontract.ChannelUriHelper;
import prefs.SettingsPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class EpgSettingsFragment extends GuidedStepSupportFragment {
	/**
	 * Kept so onSubGuidedActionClicked can change the sync row's description after a new frequency
	 * is chosen.
	 */
	public GuidedAction epgSyncAction;
    /**
     * Static, so its value is shared by every instance of this fragment; -1 means no frequency
     * entry is shown as checked.
     */
    public static int frequencyIndex=-1;
    public String[] frequencies;
	private static final int OFFSET_OPTION = 103;
	private static final int CUEOFFSET_OPTION = 104;
	private static final int SYNC_OPTION = 105;
    private static final int FORCE_EPG_SYNC_OPTION = 106;
	public SharedPreferences prefs;
	static final String KEY_SIMPLE_TV_GUIDE = "pref_key_simple_tv_guide";
	private static final int SIMPLE_TV_GUIDE = 107;

	/**
	 * Guide offset in minutes, read in onCreateActions and used to mark the matching offset entry.
	 */
	public int epgOffset;
	public int cueEpgOffset;
	public boolean simpleTvGuide = false;

	@Override
	public void onGuidedActionClicked(final GuidedAction action) {
        // Only top-level rows arrive here; picks inside the sub-action lists go to
        // onSubGuidedActionClicked.
        switch ((int)action.getId()) {

            case FORCE_EPG_SYNC_OPTION: {
				boolean checked = action.isChecked();
				try {
					// Stores the checkbox state under force_epg_sync, which onCreateActions reads
					// back with a default of true; a failed write is only printed.
					SharedPreferences.Editor editor = SettingsPrefs.get(getActivity()).edit();
					editor.putBoolean("force_epg_sync", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
            case SYNC_OPTION:
				// The delete and resync happen in the task, off the main thread.
				new ClearEpgDataTask(getActivity()).execute();
				break;
			case SIMPLE_TV_GUIDE:
				// prefs is assigned only in onCreateActions, so this case relies on the list having
				// been built first.
				prefs.edit().putBoolean(KEY_SIMPLE_TV_GUIDE, action.isChecked()).apply();
				break;
		}
	}

	@Override
	public boolean onSubGuidedActionClicked(final GuidedAction action) {
		// Both parent rows are looked up before branching so whichever offset branch runs can
		// rewrite its label.
		Action offsetOption = (GuidedAction) getActions().get(findActionPositionById(OFFSET_OPTION));
		Action cueOffsetOption = (GuidedAction) getActions().get(findActionPositionById(CUEOFFSET_OPTION));
		int newOffset = 0;
		// Ids up to 15 are read as indices into frequencies, matching option.id(i) given to each
		// frequency entry in onCreateActions.
		if(action.getId() <= 15) {
			String frequency = frequencies[(int)action.getId()];
			try {
				SharedPreferences.Editor editor = SettingsPrefs.get(getActivity()).edit();
				editor.putString("epg_sync_freq", frequency);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
			epgSyncAction.setDescription(getString(R.string.setup_epgsync_desc,frequencies[(int)action.getId()]));
			// Existing scheduled syncs are cancelled before a periodic sync is scheduled again,
			// using the interval from PrefsHelper.getSyncIntervalHours and a second duration of 48
			// hours, both converted to milliseconds.
			EpgSyncJobService.cancelScheduledSyncs(getActivity());

			String inputId = PrefsHelper.getInputId();
			EpgSyncJobService.schedulePeriodicSync(
					getActivity().getBaseContext(), inputId, new ComponentName(getActivity(),GalmetixTunerEpgService.class),
					TimeUnit.HOURS.toMillis(PrefsHelper.getSyncIntervalHours(getActivity())),
					TimeUnit.HOURS.toMillis(48));
			DvrSyncService.scheduleSync(getActivity().getBaseContext(), inputId,
					new ComponentName(getActivity(), DvrSyncService.class));

			// This 19 must match the 19 assigned to the sync row in onCreateActions.
			notifyActionChanged(findActionPositionById( 19));
		}
		else if(action.getId() > 1000 && action.getId() < 3000) {
			// Reverses the +1800 id encoding: id 1710 gives -90 minutes, id 1830 gives +30.
			newOffset = (int)(action.getId()-1800);
			try {
				SharedPreferences.Editor editor = SettingsPrefs.get(getActivity()).edit();
				editor.putInt("epgoffset", newOffset);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The sign is handled separately because hours and minutes come from the absolute
			// value: -90 gives 1 and 30, shown as "-1:30 Hours".
			int newOffsetHours = Math.abs(newOffset)/60;
			int newOffsetMinutes = Math.abs(newOffset)%60;
			offsetOption.setLabel2(getString(R.string.setup_epgoffset_desc,
					newOffset < 0 ? String.format("-%d:%02d Hours", newOffsetHours, newOffsetMinutes) :
							String.format("%d:%02d Hours", newOffsetHours, newOffsetMinutes)));
			notifyActionChanged(findActionPositionById(OFFSET_OPTION));
		}
		else if(action.getId() > 4000 && action.getId() < 6000) {
			// Reverses the +4800 id encoding, so id 4830 gives 30 minutes; this value goes to the
			// PrefsHelper preferences under cuepgoffset, not to SettingsPrefs.
			newOffset = (int)(action.getId()-4800);
			try {
				SharedPreferences.Editor editor = PrefsHelper.getPreferences(getActivity()).edit();
				editor.putInt("cuepgoffset", newOffset);
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
			int newOffsetHours = Math.abs(newOffset)/60;
			int newOffsetMinutes = Math.abs(newOffset)%60;
			cueOffsetOption.setLabel2(getString(R.string.setup_cuepgoffset_desc,
					newOffset < 0 ? String.format("-%d:%02d Hours", newOffsetHours, newOffsetMinutes) :
							String.format("%d:%02d Hours", newOffsetHours, newOffsetMinutes)));
			notifyActionChanged(findActionPositionById(CUEOFFSET_OPTION));
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateActions(List actions, Bundle savedInstanceState) {
		prefs = getContext().getSharedPreferences("ui_settings", Context.MODE_PRIVATE);
		simpleTvGuide = prefs.getBoolean(KEY_SIMPLE_TV_GUIDE, false);
		Context ctx = getActivity();
		Handler handler = new Handler();
		epgOffset = PrefsHelper.getEpgOffset(ctx);
		// Frequency options
		String freq = "12";
		try {
			freq = SettingsPrefs.get(ctx).getString("epg_sync_freq", "12");
		} catch (Exception e) {
			e.printStackTrace();
		}
		int index = 0;
		// Only the first nine SYNC_FREQUENCIES entries are searched; the loop stops at the first
		// entry equal to the stored string.
		for(index = 0; index < 9; index++) {
			if(PrefsHelper.SYNC_FREQUENCIES[index].equals(freq))
				break;
		}
		// an unknown frequency falls back to index 8
		if(index >= 9)
			index = 8;
		frequencyIndex = index;
		frequencies = PrefsHelper.SYNC_FREQUENCIES;
		ArrayList<GuidedAction> options = new ArrayList<GuidedAction>();
		// Guards against an index past the end of a shorter frequency array by clearing the
		// selection.
		if(frequencyIndex > frequencies.length-1)
			frequencyIndex = -1;
		for (int i=0; i < frequencies.length; i++) {
			GuidedAction.Builder option = new GuidedAction.Builder(ctx);
			option.id(i);
			option.title(frequencies[i]);
			option.enabled(PrefsHelper.areOptionsEnabled(ctx));
			// A shared checkSetId of 1 makes the entries a radio group, so one frequency is
			// checked at a time.
			option.checkSetId(1);
			option.checked(i == frequencyIndex);
			options.add(option.build());

		}
		// Sync
		GuidedAction.Builder descr = new GuidedAction.Builder(ctx);
		descr.id(19);
		descr.title(getString(R.string.setup_epgsync_title));
		// The sync row's description shows the currently selected frequency string.
		descr.description(getString(R.string.setup_epgsync_desc,frequencies[frequencyIndex]));
		descr.multilineDescription(true);
		descr.enabled(PrefsHelper.areOptionsEnabled(ctx));
		descr.subActions(options);
		epgSyncAction = descr.build();
		actions.add(epgSyncAction);

		// Offset options
		options = new ArrayList<GuidedAction>();
		String offset = "";
		boolean offsetGrayed = false;
		int i;
		// 53 entries from -13:00 to +13:00 hours in 30-minute steps, with ids 1020 to 2580, inside
		// the 1000 to 3000 range decoded on click.
		for(i = -780; i <= 780; i+=30) {
			int offsetHours = Math.abs(i)/60;
			int offsetMinutes = Math.abs(i)%60;
			String offsetTitle = i < 0 ?
					(String.format("-%d:%02d Hours", offsetHours, offsetMinutes)) :
					(String.format("%d:%02d Hours", offsetHours, offsetMinutes));
			// The label text is captured only when the stored offset falls exactly on this
			// 30-minute grid; otherwise it stays empty.
			if(i==epgOffset)
				offset = offsetTitle;
			GuidedAction.Builder option = new GuidedAction.Builder(ctx);
			option.id(i+1800);
			option.title(offsetTitle);
			option.enabled(true);
			option.checkSetId(1);
			option.checked(i==epgOffset);
			options.add(option.build());
		}
		int daysLeft = PrefsHelper.getElapsedDays(ctx);
		// The offset row unlocks only after more than 16 elapsed days.
		if(daysLeft > 16)
			offsetGrayed = true;
		// Offset
		descr = new GuidedAction.Builder(ctx);
		descr.id((long)OFFSET_OPTION);
		descr.title(getString(R.string.setup_epgoffset_title));
		// While locked, the wait text shows the remaining days: 10 elapsed days gives "6".
		descr.description(offsetGrayed ? getString(R.string.setup_epgoffset_desc, offset) : getString(R.string.setup_epgoffset_wait_desc, String.valueOf(16-daysLeft)));
		descr.multilineDescription(true);
		// Enabled only when unlocked and PrefsHelper.areOptionsEnabled also allows it.
		descr.enabled(!offsetGrayed? false: PrefsHelper.areOptionsEnabled(ctx));
		descr.subActions(options);
		actions.add(descr.build());

		// CUE Offset options
		cueEpgOffset = PrefsHelper.getCueEpgOffset(ctx);
		options = new ArrayList<GuidedAction>();
		offset = "";
		int offsetHours = 0;
		int offsetMinutes = 0;
		// Same grid as the guide offset, but ids run 4020 to 5580 to fall in the 4000 to 6000
		// range decoded on click; no enabled flag is set here, so entries keep the builder
		// default.
		for(i = -780; i <= 780; i+=30) {
			offsetHours = Math.abs(i)/60;
			offsetMinutes = Math.abs(i)%60;
			String offsetTitle = i < 0 ?
					(String.format("-%d:%02d Hours", offsetHours, offsetMinutes)) :
					(String.format("%d:%02d Hours", offsetHours, offsetMinutes));
			if(i==cueEpgOffset)
				offset = offsetTitle;
			GuidedAction.Builder option = new GuidedAction.Builder(ctx);
			option.id(i+4800);
			option.title(offsetTitle);
			option.checkSetId(1);
			option.checked(i==cueEpgOffset);
			options.add(option.build());
		}
		// CUE Offset
		descr = new GuidedAction.Builder(ctx);
		descr.id((long)CUEOFFSET_OPTION);
		descr.title(getString(R.string.setup_cuepgoffset_title));
		descr.description(getString(R.string.setup_cuepgoffset_desc, offset));
		descr.multilineDescription(true);
		descr.enabled(PrefsHelper.areOptionsEnabled(ctx));
		descr.subActions(options);
		actions.add(descr.build());

		// A stored time above -1 is shown through Date.toString; otherwise the row reads "N/A".
		String lastSync = PrefsHelper.getLastSyncTime(ctx) > -1 ? new Date(PrefsHelper.getLastSyncTime(ctx)).toString() : "N/A";
		GuidedAction.Builder syncOptions = new GuidedAction.Builder(ctx);
		syncOptions.id(SYNC_OPTION);
		syncOptions.title(R.string.manually_update_epg);
		syncOptions.description(lastSync);
		// The manual update row follows the same more-than-16-days rule as the offset row.
		syncOptions.enabled(offsetGrayed);
		syncOptions.multilineDescription(true);
		syncOptions.editable(false);
		actions.add(syncOptions.build());

		// force epg sync
		GuidedAction.Builder forceEPGSync = new GuidedAction.Builder(null);
		forceEPGSync.id(FORCE_EPG_SYNC_OPTION);
		String title = getString(R.string.force_epg_sync_title);
		String desc = getString(R.string.force_epg_sync_desc);
		forceEPGSync.title(title);
		forceEPGSync.description(desc);

		forceEPGSync.multilineDescription(true);
		// checkSetId of -1 makes this row an independent checkbox rather than part of a radio
		// group.
		forceEPGSync.checkSetId(-1);
        boolean checked = true;
        try {
			// With no stored value the checkbox starts checked; a read failure also leaves it
			// checked.
			checked = SettingsPrefs.get( getActivity()).getBoolean( "force_epg_sync", true );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
        forceEPGSync.checked( checked );
		actions.add(forceEPGSync.build());


		// simple tv guide
		GuidedAction.Builder simpleTvGuide = new GuidedAction.Builder(getActivity());
		simpleTvGuide.id(SIMPLE_TV_GUIDE);
		title = "Condensed Program Guide";
		desc = "TV Guide will show only titles, no description.";
		simpleTvGuide.title(title);
		simpleTvGuide.description(desc);

		simpleTvGuide.multilineDescription(true);
		simpleTvGuide.checkSetId(-1);

		simpleTvGuide.checked(this.simpleTvGuide);
		actions.add(simpleTvGuide.build());

	}

	/**
	 * Static nested task that holds the activity passed to its constructor as its context.
	 */
	public static final class ClearEpgDataTask extends AsyncTask<Void, Void, Void> {
		public final Context context;

		public ClearEpgDataTask(FragmentActivity activity) {
			context = activity;
		}

		@Override
		protected Void doInBackground(Void[] params) {
			try {
				// Scheduled and running sync work is cancelled first; a failure here is printed
				// and the delete still runs.
				EpgSyncJobService.cancelScheduledSyncs(context);
				AbstractEpgSyncJob.cancelSyncTasks();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			ContentResolver resolver = context.getContentResolver();
			PrefsHelper.getInputId();
            try {
                // A null selection deletes every row under the programs URI; an SQLiteException is
                // ignored.
                resolver.delete(ChannelUriHelper.Programs.CONTENT_URI, null, null);
            }
            catch (SQLiteException ex) {
                // do nothing
            }
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
            // Runs on the main thread after the delete finishes and asks for a fresh guide sync.
            TvUtils.triggerEpgSync(context);
		}
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		final String title = getString(R.string.setup_guidedstep_epgoptions_title);
		final String description = getString(R.string.setup_guidedstep_epgoptions_description);
		// The breadcrumb is an empty string; the icon comes from the activity's drawables.
		return new GuidanceStylist.Guidance(title, description, "", getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp));
	}

	@Override
	public int onProvideTheme() {
		return R.style.Theme_Leanback_GuidedStep;
	}


}
