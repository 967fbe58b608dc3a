package app.playlist;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tv.R;

import java.util.ArrayList;

import prefs.SettingsPrefs;

/**
 * Numbers matched in H are the ones assigned to the builders in x. If one side changes without the
 * other, that option stops saving or shows the wrong state.
 */
public class AdvancedOptionsFragment extends GuidedStepSupportFragment {

	@Override
	public final void C(GuidedAction action) {
		switch ((int) action.a) {
			case 10: {
				FragmentActivity activity = getActivity();
				boolean checked = action.d();
				try {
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
				boolean checked = action.d();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("VideoDebugerEnabled", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	@Override
	public final boolean H(GuidedAction action) {
		switch ((int) action.a) {
			// The two data source flags are always written as a pair, so after any of these cases
			// at most one of OkHttp and Cronet is enabled. Case 28 clears both, which x shows as
			// the default choice.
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
				boolean checked = action.d();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("ts.allowNonIdrAvcKeyframes", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 202: {
				FragmentActivity activity = getActivity();
				boolean checked = action.d();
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
				boolean checked = action.d();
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
				boolean checked = action.d();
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
				boolean checked = action.d();
				try {
					SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
					editor.putBoolean("PrioritizeTimeOverSizeThresholds", checked);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 251: {
				FragmentActivity activity = getActivity();
				boolean checked = action.d();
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
				boolean checked = action.d();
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
				// x compares against these values to mark the current choice.
				if (action.a >= 320 && action.a <= 322) {
					FragmentActivity activity = getActivity();
					int buffer = (int) action.a - 320;
					try {
						SharedPreferences.Editor editor = SettingsPrefs.getPreferences(activity).edit();
						editor.putInt("VideoBuffer", buffer);
						editor.apply();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (action.a <= 102) {
					// Any unmatched number up to 102 reaches this branch. The decoder choices 100,
					// 101 and 102 store 0, 1 and 2, matching the comparisons in x.
					int decoder = (int) action.a - 100;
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
		return false;
	}	

	@Override
	public final GuidanceStylist.Guidance A() {
		String title = getString(R.string.setup_guidedstep_advanced_options_title);
		String description = getString(R.string.setup_guidedstep_advanced_options_description);
		String breadcrumb = "";
		Drawable icon = null;
		return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
	}

	@Override
	public final int G() {
		return R.style.Theme_Leanback_GuidedStep;
	}

	@Override
	public final void x(ArrayList actions) {
		// The checked state of each entry is read back from the values H writes, so the numbers
		// and keys here must stay in step with H.
		GuidedAction.Builder tunneledAction = new GuidedAction.Builder(getActivity());
		tunneledAction.b = 10L;
		tunneledAction.c = getString(R.string.setup_tunneled_playback);
		tunneledAction.b(-1);
		tunneledAction.c(PrefsHelper.isTunneledPlayback(getActivity()));
		actions.add(tunneledAction.p());

		ArrayList<GuidedAction> subButtons = new ArrayList<>();
		GuidedAction.Builder hwDecoderAction = new GuidedAction.Builder(getActivity());
		hwDecoderAction.b = 100L;
		hwDecoderAction.c = getString(R.string.adv_decoders_hw_title);
		hwDecoderAction.e = getString(R.string.adv_decoders_hw_desc);
		hwDecoderAction.h(true);
		hwDecoderAction.b(1);
		// Marked when the stored decoder equals 0. The next two test 1 and 2, the inverse of H
		// storing the number minus 100.
		hwDecoderAction.c(PrefsHelper.getAudioDecoder(getActivity()) == 0);
		subButtons.add(hwDecoderAction.p());

		GuidedAction.Builder autoDecoderAction = new GuidedAction.Builder(getActivity());
		autoDecoderAction.b = 101L;
		autoDecoderAction.c = getString(R.string.adv_decoders_auto_title);
		autoDecoderAction.e = getString(R.string.adv_decoders_auto_desc);
		autoDecoderAction.h(true);
		autoDecoderAction.b(1);
		autoDecoderAction.c(PrefsHelper.getAudioDecoder(getActivity()) == 1);
		subButtons.add(autoDecoderAction.p());

		GuidedAction.Builder swDecoderAction = new GuidedAction.Builder(getActivity());
		swDecoderAction.b = 102L;
		swDecoderAction.c = getString(R.string.adv_decoders_softw_title);
		swDecoderAction.e = getString(R.string.adv_decoders_softw_desc);
		swDecoderAction.h(true);
		swDecoderAction.b(1);
		swDecoderAction.c(PrefsHelper.getAudioDecoder(getActivity()) == 2);
		subButtons.add(swDecoderAction.p());

		GuidedAction.Builder decs = new GuidedAction.Builder(getActivity());
		decs.b = 100L;
		decs.c = getString(R.string.adv_decoders);
		decs.h(true);
		decs.n = subButtons;
		actions.add(decs.p());

		ArrayList<GuidedAction> h264 = new ArrayList<>();
		GuidedAction.Builder nonIdrAction = new GuidedAction.Builder(getActivity());
		nonIdrAction.b = 201L;
		nonIdrAction.c = getString(R.string.adv_h264_avc_allow_non_idr_title);
		nonIdrAction.h(true);
		nonIdrAction.b(-1);
		nonIdrAction.c(PrefsHelper.isAllowNonIdrAvcKeyframes(getActivity()));
		h264.add(nonIdrAction.p());

		GuidedAction.Builder accessUnitsAction = new GuidedAction.Builder(getActivity());
		accessUnitsAction.b = 202L;
		accessUnitsAction.c = getString(R.string.adv_h264_avc_detect_access_units_title);
		accessUnitsAction.h(true);
		accessUnitsAction.b(-1);
		accessUnitsAction.c(PrefsHelper.isIgnoreDetectAccessUnits(getActivity()));
		h264.add(accessUnitsAction.p());

		GuidedAction.Builder h264Group = new GuidedAction.Builder(getActivity());
		h264Group.b = 200L;
		h264Group.c = getString(R.string.adv_h264_avc);
		h264Group.h(true);
		h264Group.n = h264;
		actions.add(h264Group.p());

		ArrayList<GuidedAction> hdmv = new ArrayList<>();
		GuidedAction.Builder hdmvDtsAction = new GuidedAction.Builder(getActivity());
		hdmvDtsAction.b = 221L;
		hdmvDtsAction.c = getString(R.string.adv_ts_enable_hdmv_dts_audio_title);
		hdmvDtsAction.h(true);
		hdmvDtsAction.b(-1);
		hdmvDtsAction.c(PrefsHelper.isHdmvDtsAudioEnabled(getActivity()));
		hdmv.add(hdmvDtsAction.p());

		GuidedAction.Builder spliceInfoAction = new GuidedAction.Builder(getActivity());
		spliceInfoAction.b = 222L;
		spliceInfoAction.c = getString(R.string.adv_ts_ignore_splice_info_stream_title);
		spliceInfoAction.h(true);
		spliceInfoAction.b(-1);
		spliceInfoAction.c(PrefsHelper.isIgnoreSpliceInfoStream(getActivity()));
		hdmv.add(spliceInfoAction.p());

		GuidedAction.Builder tsGroup = new GuidedAction.Builder(getActivity());
		tsGroup.b = 220L;
		tsGroup.c = getString(R.string.adv_ts_ext);
		tsGroup.h(true);
		tsGroup.n = hdmv;
		actions.add(tsGroup.p());

		ArrayList<GuidedAction> hlsActions = new ArrayList<>();
		GuidedAction.Builder trackSelectAction = new GuidedAction.Builder(getActivity());
		trackSelectAction.b = 251L;
		trackSelectAction.c = getString(R.string.adv_hls_disable_trackselect_title);
		trackSelectAction.e(R.string.adv_hls_disable_trackselect_desc);
		trackSelectAction.h(true);
		trackSelectAction.b(-1);
		FragmentActivity activity = getActivity();
		boolean disableTrackSelection;
		// Read with the same key H writes. If the read throws, the option shows unchecked and the
		// rest of the list is still built.
		try {
			disableTrackSelection = SettingsPrefs.getPreferences(activity).getBoolean("DisableHlsTrackselection", false);
		} catch (Exception e) {
			e.printStackTrace();
			disableTrackSelection = false;
		}
		trackSelectAction.c(disableTrackSelection);
		hlsActions.add(trackSelectAction.p());

		GuidedAction.Builder bypassBlacklistAction = new GuidedAction.Builder(getActivity());
		bypassBlacklistAction.b = 252L;
		bypassBlacklistAction.c = getString(R.string.adv_hls_bypass_blacklist_title);
		bypassBlacklistAction.h(true);
		bypassBlacklistAction.b(-1);
		activity = getActivity();
		boolean bypassBlacklist;
		try {
			bypassBlacklist = SettingsPrefs.getPreferences(activity).getBoolean("HlsBypassBlacklist", false);
		} catch (Exception e) {
			e.printStackTrace();
			bypassBlacklist = false;
		}
		bypassBlacklistAction.c(bypassBlacklist);
		hlsActions.add(bypassBlacklistAction.p());

		GuidedAction.Builder hlsGroup = new GuidedAction.Builder(getActivity());
		hlsGroup.b = 250L;
		hlsGroup.c = getString(R.string.adv_hls_ext);
		hlsGroup.h(true);
		hlsGroup.n = hlsActions;
		actions.add(hlsGroup.p());

		ArrayList<GuidedAction> bufferActions = new ArrayList<>();
		GuidedAction.Builder bufferLowAction = new GuidedAction.Builder(getActivity());
		bufferLowAction.b = 320L;
		bufferLowAction.c = getString(R.string.adv_buffer_low_title);
		bufferLowAction.h(true);
		bufferLowAction.b(1);
		// True only when the stored buffer value is 0. The next two test 1 and 2, mirroring H
		// storing the number minus 320.
		bufferLowAction.c(320 == (PrefsHelper.getVideoBuffer(getActivity()) + 320));
		bufferActions.add(bufferLowAction.p());

		GuidedAction.Builder bufferMedAction = new GuidedAction.Builder(getActivity());
		bufferMedAction.b = 321L;
		bufferMedAction.c = getString(R.string.adv_buffer_med_title);
		bufferMedAction.h(true);
		bufferMedAction.b(1);
		bufferMedAction.c(321 == (PrefsHelper.getVideoBuffer(getActivity()) + 320));
		bufferActions.add(bufferMedAction.p());

		GuidedAction.Builder bufferHighAction = new GuidedAction.Builder(getActivity());
		bufferHighAction.b = 322L;
		bufferHighAction.c = getString(R.string.adv_buffer_high_title);
		bufferHighAction.h(true);
		bufferHighAction.b(1);
		bufferHighAction.c(322 == (PrefsHelper.getVideoBuffer(getActivity()) + 320));
		bufferActions.add(bufferHighAction.p());

		GuidedAction.Builder bufferPriorityAction = new GuidedAction.Builder(getActivity());
		bufferPriorityAction.b = 350L;
		bufferPriorityAction.c = getString(R.string.adv_buffer_priority_title);
		bufferPriorityAction.e = getString(R.string.adv_buffer_priority_desc);
		bufferPriorityAction.h(true);
		bufferPriorityAction.b(-1);
		activity = getActivity();
		boolean prioritizeTime;
		try {
			prioritizeTime = SettingsPrefs.getPreferences(activity).getBoolean("PrioritizeTimeOverSizeThresholds", false);
		} catch (Exception e) {
			e.printStackTrace();
			prioritizeTime = false;
		}
		bufferPriorityAction.c(prioritizeTime);
		bufferActions.add(bufferPriorityAction.p());

		GuidedAction.Builder bufferGroup = new GuidedAction.Builder(getActivity());
		bufferGroup.b = 319L;
		bufferGroup.c = getString(R.string.adv_buffer_set);
		bufferGroup.h(true);
		bufferGroup.n = bufferActions;
		actions.add(bufferGroup.p());

		ArrayList<GuidedAction> dds = new ArrayList<>();
		// The three data source choices are derived from two flags. Default is marked only when
		// both are off, and each other choice only when its flag is the sole one on. If both flags
		// were stored true, none of the three would show as selected.
		GuidedAction.Builder cronetAction = new GuidedAction.Builder(getActivity());
		cronetAction.b = 26L;
		cronetAction.c = getString(R.string.setup_cronet);
		cronetAction.e(R.string.setup_cronet_desc);
		cronetAction.h(true);
		cronetAction.b(1);
		cronetAction.c(PrefsHelper.isCronetEnabled(getActivity()) && !PrefsHelper.isOkHttpEnabled(getActivity()));
		dds.add(cronetAction.p());

		GuidedAction.Builder okHttpAction = new GuidedAction.Builder(getActivity());
		okHttpAction.b = 27L;
		okHttpAction.c = getString(R.string.setup_okhttpds);
		okHttpAction.e(R.string.setup_okhttp_desc);
		okHttpAction.h(true);
		okHttpAction.b(1);
		okHttpAction.c(PrefsHelper.isOkHttpEnabled(getActivity()) && !PrefsHelper.isCronetEnabled(getActivity()));
		dds.add(okHttpAction.p());

		GuidedAction.Builder defaultDsAction = new GuidedAction.Builder(getActivity());
		defaultDsAction.b = 28L;
		defaultDsAction.c = getString(R.string.setup_defaultds);
		defaultDsAction.h(true);
		defaultDsAction.b(1);
		defaultDsAction.c(!PrefsHelper.isCronetEnabled(getActivity()) && !PrefsHelper.isOkHttpEnabled(getActivity()));
		dds.add(defaultDsAction.p());

		// Group entry holding the data source choices as sub-actions
		getActivity();
		String dataSourceTitle = getString(R.string.setup_datasource);
		GuidedAction dataSourceGroup = new GuidedAction();
		dataSourceGroup.a = 0L;
		dataSourceGroup.c = dataSourceTitle;
		dataSourceGroup.g = null;
		dataSourceGroup.d = null;
		dataSourceGroup.h = null;
		dataSourceGroup.b = null;
		dataSourceGroup.i = 0;
		dataSourceGroup.j = 524289;
		dataSourceGroup.k = 524289;
		dataSourceGroup.l = 1;
		dataSourceGroup.m = 1;
		dataSourceGroup.f = 112;
		dataSourceGroup.n = 0;
		dataSourceGroup.o = dds;
		actions.add(dataSourceGroup);
    }

	@Override
	public final void onResume() {
		super.onResume();
	}
}
