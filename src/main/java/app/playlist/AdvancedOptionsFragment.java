/*
 * Builds a leanback guided-step screen of playback options and saves each choice into the
 * preferences returned by SettingsPrefs.getPreferences. onCreateActions builds the top-level list,
 * where most entries are groups whose sub-actions hold the real options. Each option is marked
 * checked from values read through PrefsHelper or straight from those preferences. Clicks on
 * top-level entries reach onGuidedActionClicked, which acts on ids 10 and 11, and clicks inside an
 * expanded group reach onSubGuidedActionClicked. Both handlers switch on the action id and store a
 * boolean or a small integer, so a new option needs a builder here and a matching case in the
 * right handler.
 */
package app.playlist;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import java.util.List;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.solrorio.tv.R;

import java.util.ArrayList;

import prefs.SettingsPrefs;

/**
 * Numbers matched in onSubGuidedActionClicked are the ones assigned to the builders in
 * onCreateActions. If one side changes without the other, that option stops saving or shows the
 * wrong state.
 */
public class AdvancedOptionsFragment extends GuidedStepSupportFragment {

	/**
	 * Handles top-level checkbox entries. Leanback flips a checkbox action's checked flag before
	 * calling this, so isChecked() already holds the new state, and that state is what gets
	 * stored.
	 */
	@Override
	public final void onGuidedActionClicked(GuidedAction action) {
		// Ids are longs, and the int cast is exact for the small ids used on this screen.
		switch ((int) action.getId()) {
			case 10: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					// apply() updates the in-memory preferences at once and writes to disk in the
					// background. Any exception while getting or editing the preferences is only
					// printed, and the choice is then not saved.
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("videotunneledplayback", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 11: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					// Same write pattern as case 10, under its own key.
					editor.putBoolean("VideoDebugerEnabled", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Receives clicks on every sub-action. Radio choices (check set 1) and checkboxes (check set
	 * -1) arrive here with their checked flag already updated by leanback. Boolean options store
	 * that flag, and radio options store a number derived from the id.
	 */
	@Override
	public final boolean onSubGuidedActionClicked(GuidedAction action) {
		switch ((int) action.getId()) {
			// The two data source flags are always written as a pair, so after any of these cases
			// at most one of OkHttp and Cronet is enabled. Case 28 clears both, which
			// onCreateActions shows as the default choice.
			case 27:
				PrefsHelper.setOkHttpEnabled(getActivity(), true);
				PrefsHelper.setCronetEnabled(getActivity(), false);
				break;
			case 26:
				PrefsHelper.setCronetEnabled(getActivity(), true);
				PrefsHelper.setOkHttpEnabled(getActivity(), false);
				break;
			case 28:
				PrefsHelper.setCronetEnabled(getActivity(), false);
				PrefsHelper.setOkHttpEnabled(getActivity(), false);
				break;
			case 201: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					// Each boolean case follows the same steps: read isChecked(), write it under
					// one fixed key, apply, and print any failure instead of throwing.
					editor.putBoolean("ts.allowNonIdrAvcKeyframes", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 202: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("ts.ignoreDetectAccessUnits", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 221: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("ts.enableHdmvDtsAudioStreams", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 222: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("ts.ignoreSpliceInfoStream", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 350: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					// onCreateActions reads this key back with a false default to check entry 350.
					// The same holds for keys 251 and 252 below.
					editor.putBoolean("PrioritizeTimeOverSizeThresholds", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 251: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("DisableHlsTrackselection", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 252: {
				FragmentActivity activity = getActivity();
				boolean checked = action.isChecked();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("HlsBypassBlacklist", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			default:
				// Buffer choices store their offset from 320, so 320, 321 and 322 give 0, 1 and 2.
				// onCreateActions compares against these values to mark the current choice.
				if (action.getId() >= 320 && action.getId() <= 322) {
					FragmentActivity activity = getActivity();
					int buffer = (int) action.getId() - 320;
					try {
						SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
						// Only values 0, 1 and 2 can be written here, because the range test above
						// limits the id to 320 to 322.
						editor.putInt("VideoBuffer", buffer);
						editor.apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (action.getId() <= 102) {
					// Any unmatched number up to 102 reaches this branch. The decoder choices 100,
					// 101 and 102 store 0, 1 and 2, matching the comparisons in onCreateActions.
					int decoder = (int) action.getId() - 100;
					FragmentActivity activity = getActivity();
					try {
						SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
						editor.putInt("pref_audio_decoder", decoder);
						editor.apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
		PrefsHelper.getAudioDecoder(getActivity());
		// Returning false keeps the expanded sub-action list open after the click, so the moved
		// radio mark or toggled box stays in view.
		return false;
	}	

	/**
	 * Header text shown beside the action list, with an empty breadcrumb and no icon.
	 */
	@Override
	public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = getString(R.string.setup_guidedstep_advanced_options_title);
		String description = getString(R.string.setup_guidedstep_advanced_options_description);
		String breadcrumb = "";
		Drawable icon = null;
		return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
	}

	/**
	 * Uses the stock leanback guided-step theme.
	 */
	@Override
	public final int onProvideTheme() {
		return R.style.Theme_Leanback_GuidedStep;
	}

	@Override
	public final void onCreateActions(List actions, Bundle savedInstanceState) {
		// The checked state of each entry is read back from the values onSubGuidedActionClicked
		// writes, so the numbers and keys here must stay in step with onSubGuidedActionClicked.
		GuidedAction.Builder tunneledAction = new GuidedAction.Builder(getActivity());
		tunneledAction.id(10L);
		tunneledAction.title(getString(R.string.setup_tunneled_playback));
		// Check set -1 is leanback's checkbox set, so this entry toggles on its own. Check set 1,
		// used further down, groups entries as mutually exclusive choices within one list.
		tunneledAction.checkSetId(-1);
		// onGuidedActionClicked writes key videotunneledplayback directly. For this box to show
		// the last click, PrefsHelper must read that same key.
		tunneledAction.checked(PrefsHelper.isTunneledPlayback(getActivity()));
		actions.add(tunneledAction.build());

		ArrayList<GuidedAction> subButtons = new ArrayList<>();
		GuidedAction.Builder hwDecoderAction = new GuidedAction.Builder(getActivity());
		hwDecoderAction.id(100L);
		hwDecoderAction.title(getString(R.string.adv_decoders_hw_title));
		hwDecoderAction.description(getString(R.string.adv_decoders_hw_desc));
		hwDecoderAction.enabled(true);
		// All three decoder choices share check set 1, so picking one clears the mark on the other
		// two in the expanded list.
		hwDecoderAction.checkSetId(1);
		// Marked when the stored decoder equals 0. The next two test 1 and 2, the inverse of
		// onSubGuidedActionClicked storing the number minus 100.
		hwDecoderAction.checked(PrefsHelper.getAudioDecoder(getActivity()) == 0);
		subButtons.add(hwDecoderAction.build());

		GuidedAction.Builder autoDecoderAction = new GuidedAction.Builder(getActivity());
		autoDecoderAction.id(101L);
		autoDecoderAction.title(getString(R.string.adv_decoders_auto_title));
		autoDecoderAction.description(getString(R.string.adv_decoders_auto_desc));
		autoDecoderAction.enabled(true);
		autoDecoderAction.checkSetId(1);
		autoDecoderAction.checked(PrefsHelper.getAudioDecoder(getActivity()) == 1);
		subButtons.add(autoDecoderAction.build());

		GuidedAction.Builder swDecoderAction = new GuidedAction.Builder(getActivity());
		swDecoderAction.id(102L);
		swDecoderAction.title(getString(R.string.adv_decoders_softw_title));
		swDecoderAction.description(getString(R.string.adv_decoders_softw_desc));
		swDecoderAction.enabled(true);
		swDecoderAction.checkSetId(1);
		swDecoderAction.checked(PrefsHelper.getAudioDecoder(getActivity()) == 2);
		subButtons.add(swDecoderAction.build());

		GuidedAction.Builder decs = new GuidedAction.Builder(getActivity());
		// The group reuses id 100, the same id as the hardware choice. The group sits in the
		// top-level list and reaches onGuidedActionClicked, which has no case for 100, while the
		// choice sits in the sub-action list and reaches onSubGuidedActionClicked.
		decs.id(100L);
		decs.title(getString(R.string.adv_decoders));
		decs.enabled(true);
		// Giving the entry sub-actions makes it expand into them instead of carrying a checked
		// state of its own.
		decs.subActions(subButtons);
		actions.add(decs.build());

		ArrayList<GuidedAction> h264 = new ArrayList<>();
		GuidedAction.Builder nonIdrAction = new GuidedAction.Builder(getActivity());
		nonIdrAction.id(201L);
		nonIdrAction.title(getString(R.string.adv_h264_avc_allow_non_idr_title));
		nonIdrAction.enabled(true);
		nonIdrAction.checkSetId(-1);
		nonIdrAction.checked(PrefsHelper.isAllowNonIdrAvcKeyframes(getActivity()));
		h264.add(nonIdrAction.build());

		GuidedAction.Builder accessUnitsAction = new GuidedAction.Builder(getActivity());
		accessUnitsAction.id(202L);
		accessUnitsAction.title(getString(R.string.adv_h264_avc_detect_access_units_title));
		accessUnitsAction.enabled(true);
		accessUnitsAction.checkSetId(-1);
		accessUnitsAction.checked(PrefsHelper.isIgnoreDetectAccessUnits(getActivity()));
		h264.add(accessUnitsAction.build());

		GuidedAction.Builder h264Group = new GuidedAction.Builder(getActivity());
		// Group ids 200, 220, 250 and 319, and 0 further down, match no case in
		// onGuidedActionClicked, so expanding a group writes nothing.
		h264Group.id(200L);
		h264Group.title(getString(R.string.adv_h264_avc));
		h264Group.enabled(true);
		h264Group.subActions(h264);
		actions.add(h264Group.build());

		ArrayList<GuidedAction> hdmv = new ArrayList<>();
		GuidedAction.Builder hdmvDtsAction = new GuidedAction.Builder(getActivity());
		hdmvDtsAction.id(221L);
		hdmvDtsAction.title(getString(R.string.adv_ts_enable_hdmv_dts_audio_title));
		hdmvDtsAction.enabled(true);
		hdmvDtsAction.checkSetId(-1);
		hdmvDtsAction.checked(PrefsHelper.isHdmvDtsAudioEnabled(getActivity()));
		hdmv.add(hdmvDtsAction.build());

		GuidedAction.Builder spliceInfoAction = new GuidedAction.Builder(getActivity());
		spliceInfoAction.id(222L);
		spliceInfoAction.title(getString(R.string.adv_ts_ignore_splice_info_stream_title));
		spliceInfoAction.enabled(true);
		spliceInfoAction.checkSetId(-1);
		spliceInfoAction.checked(PrefsHelper.isIgnoreSpliceInfoStream(getActivity()));
		hdmv.add(spliceInfoAction.build());

		GuidedAction.Builder tsGroup = new GuidedAction.Builder(getActivity());
		tsGroup.id(220L);
		tsGroup.title(getString(R.string.adv_ts_ext));
		tsGroup.enabled(true);
		tsGroup.subActions(hdmv);
		actions.add(tsGroup.build());

		ArrayList<GuidedAction> hlsActions = new ArrayList<>();
		GuidedAction.Builder trackSelectAction = new GuidedAction.Builder(getActivity());
		trackSelectAction.id(251L);
		trackSelectAction.title(getString(R.string.adv_hls_disable_trackselect_title));
		trackSelectAction.description(R.string.adv_hls_disable_trackselect_desc);
		trackSelectAction.enabled(true);
		trackSelectAction.checkSetId(-1);
		// Unlike the entries above, this value is read straight from the preferences. activity is
		// reassigned before each later direct read.
		FragmentActivity activity = getActivity();
		boolean disableTrackSelection;
		// Read with the same key onSubGuidedActionClicked writes. If the read throws, the option
		// shows unchecked and the rest of the list is still built.
		try {
			disableTrackSelection = SettingsPrefs.getPreferences(activity).getBoolean("DisableHlsTrackselection", false);
		} catch (Exception e) {
			e.printStackTrace();
			disableTrackSelection = false;
		}
		trackSelectAction.checked(disableTrackSelection);
		hlsActions.add(trackSelectAction.build());

		GuidedAction.Builder bypassBlacklistAction = new GuidedAction.Builder(getActivity());
		bypassBlacklistAction.id(252L);
		bypassBlacklistAction.title(getString(R.string.adv_hls_bypass_blacklist_title));
		bypassBlacklistAction.enabled(true);
		bypassBlacklistAction.checkSetId(-1);
		activity = getActivity();
		boolean bypassBlacklist;
		try {
			bypassBlacklist = SettingsPrefs.getPreferences(activity).getBoolean("HlsBypassBlacklist", false);
		} catch (Exception e) {
			e.printStackTrace();
			bypassBlacklist = false;
		}
		bypassBlacklistAction.checked(bypassBlacklist);
		hlsActions.add(bypassBlacklistAction.build());

		GuidedAction.Builder hlsGroup = new GuidedAction.Builder(getActivity());
		hlsGroup.id(250L);
		hlsGroup.title(getString(R.string.adv_hls_ext));
		hlsGroup.enabled(true);
		hlsGroup.subActions(hlsActions);
		actions.add(hlsGroup.build());

		ArrayList<GuidedAction> bufferActions = new ArrayList<>();
		GuidedAction.Builder bufferLowAction = new GuidedAction.Builder(getActivity());
		bufferLowAction.id(320L);
		bufferLowAction.title(getString(R.string.adv_buffer_low_title));
		bufferLowAction.enabled(true);
		// The three size choices share check set 1, so only one of them can be marked at a time.
		bufferLowAction.checkSetId(1);
		// True only when the stored buffer value is 0. The next two test 1 and 2, mirroring
		// onSubGuidedActionClicked storing the number minus 320.
		bufferLowAction.checked(320 == (PrefsHelper.getVideoBuffer(getActivity()) + 320));
		bufferActions.add(bufferLowAction.build());

		GuidedAction.Builder bufferMedAction = new GuidedAction.Builder(getActivity());
		bufferMedAction.id(321L);
		bufferMedAction.title(getString(R.string.adv_buffer_med_title));
		bufferMedAction.enabled(true);
		bufferMedAction.checkSetId(1);
		// For example, a stored value of 1 gives 321, so only the medium entry is marked. A stored
		// value outside 0 to 2 marks none of the three.
		bufferMedAction.checked(321 == (PrefsHelper.getVideoBuffer(getActivity()) + 320));
		bufferActions.add(bufferMedAction.build());

		GuidedAction.Builder bufferHighAction = new GuidedAction.Builder(getActivity());
		bufferHighAction.id(322L);
		bufferHighAction.title(getString(R.string.adv_buffer_high_title));
		bufferHighAction.enabled(true);
		bufferHighAction.checkSetId(1);
		bufferHighAction.checked(322 == (PrefsHelper.getVideoBuffer(getActivity()) + 320));
		bufferActions.add(bufferHighAction.build());

		GuidedAction.Builder bufferPriorityAction = new GuidedAction.Builder(getActivity());
		bufferPriorityAction.id(350L);
		bufferPriorityAction.title(getString(R.string.adv_buffer_priority_title));
		bufferPriorityAction.description(getString(R.string.adv_buffer_priority_desc));
		bufferPriorityAction.enabled(true);
		// Unlike the three size choices, this is an independent checkbox inside the same group.
		// Case 350 stores it under its own boolean key.
		bufferPriorityAction.checkSetId(-1);
		activity = getActivity();
		boolean prioritizeTime;
		try {
			prioritizeTime = SettingsPrefs.getPreferences(activity).getBoolean("PrioritizeTimeOverSizeThresholds", false);
		} catch (Exception e) {
			e.printStackTrace();
			prioritizeTime = false;
		}
		bufferPriorityAction.checked(prioritizeTime);
		bufferActions.add(bufferPriorityAction.build());

		GuidedAction.Builder bufferGroup = new GuidedAction.Builder(getActivity());
		// 319 lies just below the choice range 320 to 322, so this group id is never turned into a
		// buffer value.
		bufferGroup.id(319L);
		bufferGroup.title(getString(R.string.adv_buffer_set));
		bufferGroup.enabled(true);
		bufferGroup.subActions(bufferActions);
		actions.add(bufferGroup.build());

		ArrayList<GuidedAction> dds = new ArrayList<>();
		GuidedAction.Builder cronetAction = new GuidedAction.Builder(getActivity());
		cronetAction.id(26L);
		cronetAction.title(getString(R.string.setup_cronet));
		cronetAction.description(R.string.setup_cronet_desc);
		cronetAction.enabled(true);
		// The three data source choices form one radio set in the expanded list.
		cronetAction.checkSetId(1);
		// If both flags read true, none of the three entries is checked. Cronet and OkHttp each
		// need the other flag off, and the default entry needs both off.
		cronetAction.checked(PrefsHelper.isCronetEnabled(getActivity()) && !PrefsHelper.isOkHttpEnabled(getActivity()));
		dds.add(cronetAction.build());

		GuidedAction.Builder okHttpAction = new GuidedAction.Builder(getActivity());
		okHttpAction.id(27L);
		okHttpAction.title(getString(R.string.setup_okhttpds));
		okHttpAction.description(R.string.setup_okhttp_desc);
		okHttpAction.enabled(true);
		okHttpAction.checkSetId(1);
		okHttpAction.checked(PrefsHelper.isOkHttpEnabled(getActivity()) && !PrefsHelper.isCronetEnabled(getActivity()));
		dds.add(okHttpAction.build());

		GuidedAction.Builder defaultDsAction = new GuidedAction.Builder(getActivity());
		defaultDsAction.id(28L);
		defaultDsAction.title(getString(R.string.setup_defaultds));
		defaultDsAction.enabled(true);
		defaultDsAction.checkSetId(1);
		defaultDsAction.checked(!PrefsHelper.isCronetEnabled(getActivity()) && !PrefsHelper.isOkHttpEnabled(getActivity()));
		dds.add(defaultDsAction.build());

		// Group entry holding the data source choices as sub-actions
		getActivity();
		String dataSourceTitle = getString(R.string.setup_datasource);
		GuidedAction.Builder dataSourceGroupBuilder = new GuidedAction.Builder(getActivity());
		// Id 0 matches no case in onGuidedActionClicked, and the entry has no description.
		dataSourceGroupBuilder.id(0L);
		dataSourceGroupBuilder.title(dataSourceTitle);
		dataSourceGroupBuilder.description(null);
		dataSourceGroupBuilder.subActions(dds);
		GuidedAction dataSourceGroup = dataSourceGroupBuilder.build();
		actions.add(dataSourceGroup);
    }

	/**
	 * Only defers to the base class, with no extra refresh of the action list.
	 */
	@Override
	public final void onResume() {
		super.onResume();
	}
}
