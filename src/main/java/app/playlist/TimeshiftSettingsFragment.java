/*
 * Builds a leanback guided-step screen for timeshift settings: an on/off checkbox, an
 * external-storage checkbox added only below Android 11, and a size row whose sub-actions are
 * indices into PrefsHelper.TIMESHIFT_SIZES. onCreateActions reads the stored state and current
 * free disk space to build the rows, onGuidedActionClicked saves checkbox toggles, and
 * onSubGuidedActionClicked saves the chosen size and rewrites the size row's description. The size
 * row is reached through the timeshiftSizeAction field, so onCreateActions must have run before a
 * size is picked.
 */
package app.playlist;

import android.os.Bundle;
import java.util.List;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tv.R;
import com.solrorio.tv.common.AppSettings;
import prefs.SettingsPrefs;

import java.io.File;
import java.util.ArrayList;

public class TimeshiftSettingsFragment extends GuidedStepSupportFragment {
	private static final int TIMESHIFT_OPTION = 8;
	private static final int TIMESHIFT_EXT_OPTION = 11;
	private static final int TIMESHIFT_SIZE = 14;
	public GuidedAction timeshiftSizeAction;
	/**
	 * Static, so it is shared across instances; -1 leaves no size entry checked.
	 */
	public static int sizeIndex = -1;
	public String[] sizeOptions;
	public static final PlaylistCache storageHelper = PlaylistCache.getInstance();

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
        requireActivity().getSupportFragmentManager();

        switch ((int)action.getId()) {
            // The timeshift state is stored as 1 or 0.
            case TIMESHIFT_OPTION:
                AppSettings.setTimeshiftState(action.isChecked()?1:0, getActivity());
                break;
			case TIMESHIFT_EXT_OPTION: {
				boolean checked = action.isChecked();
				try {
					// Saved under timeshift_use_ext_storage, the same key onCreateActions reads
					// with a default of false; a failed write is only printed.
					SharedPreferences.Editor editor = SettingsPrefs.get(getActivity()).edit();
					editor.putBoolean("timeshift_use_ext_storage", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	public boolean onSubGuidedActionClicked(GuidedAction action) {
		Context ctx = getActivity();
		// The sub-action id is the entry's position in sizeOptions, assigned as option.id(i) in
		// onCreateActions.
		String size = sizeOptions[(int)action.getId()];
		try {
			SharedPreferences.Editor editor = SettingsPrefs.get(ctx).edit();
			editor.putString("timeshift_size", size);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The description is changed on the stored row and then notifyActionChanged redraws it at
		// its current position.
		timeshiftSizeAction.setDescription(getString(R.string.setup_timeshiftsize_desc, sizeOptions[(int)action.getId()]));
		notifyActionChanged(findActionPositionById(TIMESHIFT_SIZE));
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getActivity();
		String[] languages = context.getResources().getStringArray(R.array.iso639_code1);
		String language = "";
		try {
			language = PrefsHelper.getPreferences(context).getString("language", "");
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		int index = 0;
		for(index = 0; index < languages.length; index++) {
			if(languages[index].equals(language))
				break;
		}
		int languageCount = getResources().getStringArray(R.array.languages_array).length;
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		Context ctx = getActivity();
		Handler handler = new Handler();

		sizeIndex = PrefsHelper.getTimeshiftSizeIndex(ctx);
		sizeOptions = PrefsHelper.TIMESHIFT_SIZES;
		GuidedAction.Builder button = new GuidedAction.Builder(ctx);
		button.id(TIMESHIFT_OPTION);
		button.title(getString(R.string.setup_root_timeshift_title));
		button.description(R.string.setup_timeshift_desc);
		button.multilineDescription(true);
		button.checkSetId(-1);
		button.enabled(true);
		// Checked only when the stored state is exactly 1.
		button.checked(AppSettings.getTimeshiftState() == 1);
		actions.add(button.build());

		// external storage with the same free space as the internal one is not counted
		File extDir = new File(Environment.getExternalStorageDirectory().getPath());
		// When the external path reports the same free space as the app's internal files
		// directory, external space is shown as 0.
		long freeExtSpaceGB = (extDir.getFreeSpace() == new File(ctx.getFilesDir().getPath()).getFreeSpace() ? 0L
				: extDir.getFreeSpace()) / 1024 / 1024 / 1024; // GB

		// Integer division by 1024 three times truncates, so 1.9 GB free is shown as 1.
		long freeIntSpaceGB = new File(getActivity().getFilesDir().getPath()).getFreeSpace() / 1024 / 1024 / 1024; // GB


		//location options
		GuidedAction.Builder storageOptions = new GuidedAction.Builder(ctx);
		storageOptions.id(TIMESHIFT_EXT_OPTION);
		storageOptions.title(getString(R.string.setup_root_timeshiftext_title));
		storageOptions.description(getString(R.string.external_free_space, String.valueOf(freeExtSpaceGB)) +
				"\n" + getString(R.string.internal_free_space, String.valueOf(freeIntSpaceGB)));
		// The checkbox is enabled only when external storage is mounted and removable.
		boolean isRemovable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable();
		storageOptions.enabled(isRemovable);
		storageOptions.checkSetId(-1);
		boolean checked;
		try {
			checked = SettingsPrefs.get( getActivity()).getBoolean( "timeshift_use_ext_storage", false );
		} catch ( Exception e ) {
			e.printStackTrace();
			checked = false;
		}
		storageOptions.checked(checked);
		GuidedAction extTimeshiftAction = storageOptions.build();
		// The row is built on every version but added to the list only below Android 11 (API 30).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			actions.add(extTimeshiftAction);
		}
		ArrayList<GuidedAction> options = new ArrayList<GuidedAction>();
		// An index past the end of the size array clears the selection.
		if(sizeIndex > sizeOptions.length-1)
			sizeIndex = -1;
		int i = 0;
		for (String opt: sizeOptions) {
			GuidedAction.Builder option = new GuidedAction.Builder(getActivity());
			option.id(i);
			String desc = opt;
			option.title(desc);
			option.enabled(PrefsHelper.areOptionsEnabled(getActivity()));
			// checkSetId of 1 groups the size entries as radio buttons, and only the entry at
			// sizeIndex starts checked.
			option.checkSetId(1);
			option.checked(i == sizeIndex);
			options.add(option.build());
			i++;
		}


		String title2 =getString(R.string.setup_timeshiftsize_title);
		// The size row's initial description shows the stored size string.
		String desc = getString(R.string.setup_timeshiftsize_desc, sizeOptions[sizeIndex]);
		// plain action holding the size options as sub-actions
		GuidedAction sizeAction = new GuidedAction.Builder(getActivity())
				.id(TIMESHIFT_SIZE)
				.title(title2)
				.description(desc)
				.subActions(options)
				.build();
		timeshiftSizeAction = sizeAction;
		actions.add(timeshiftSizeAction);


	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		final String title = getString(R.string.setup_root_title);
		final String description = getString(R.string.setup_root_desc);
		return new GuidanceStylist.Guidance(title, description, "", getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp));
	}

	@Override
	public int onProvideTheme() {
		return R.style.Theme_Leanback_GuidedStep;
	}


}
