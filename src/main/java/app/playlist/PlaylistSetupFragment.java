/*
 * Drives the leanback setup screens for a MAC-portal service: an entry form, a loading step and a
 * group picker. The form validates URL and MAC, then saves at once or pushes MacLoadingFragment.
 * Its PortalFetchTask logs in on a worker thread and swaps in GroupSelectionFragment, which stores
 * the chosen groups and opens the EPG editor. All steps share the static database, services list
 * and pendingService, and each save is followed by a reload so services mirrors storage. The form
 * addresses a stored service by list position plus 1024; later steps use the plain position, with
 * -1 meaning pendingService.
 */
package app.playlist;

import java.util.List;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.MacAddressUtil;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.ServiceTasks;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import app.json.PortalClient;
import com.solrorio.tuner.util.IptvServiceLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class PlaylistSetupFragment extends GuidedStepSupportFragment {
	/**
	 * Set by onCreateActions, which leanback runs from onCreate, so it exists before onResume and
	 * the click handlers use it.
	 */
	public static IptvServiceLoader database;
	/**
	 * Holds a new service built by the form before it is stored. When later steps get position -1
	 * they read and finish this object, and GroupSelectionFragment appends it to services.
	 */
	public static IptvService pendingService;
	/**
	 * Shared list of stored services. onCreateButtonActions reads its size, so the reload in
	 * onCreateActions has to happen before the buttons are built.
	 */
	public static ArrayList<IptvService> services = new ArrayList<IptvService>();
	/**
	 * Read from preferences on each onCreateActions. Without it, only the active service may
	 * Continue when more than one service exists.
	 */
	public static boolean hasLicense = false;
	/**
	 * Holds a random MAC made fresh in onCreateActions and shown as the default in the new-service
	 * form. It keeps its previous value if generation throws.
	 */
	public static String deviceMac = "";
	public static final PlaylistCache fileUtils = PlaylistCache.getInstance();
	public static final CacheManager cacheManager = CacheManager.getInstance();
	/**
	 * Mirrors the two option checkboxes. These are updated on every click and copied onto the
	 * service as 1 or 0 when the form is saved.
	 */
	public boolean channelPrefixEnabled = false;
	public boolean svcChannelNumbersEnabled = false;

	/**
	 * Action ids. EDIT_ ids mark rows of the edit layout and plain ids rows of the new-service
	 * layout, so the click handler knows which form it is reading. LOGIN_REQUIRED and
	 * MACLOGIN_REQUIRED make the same split for the login checkbox.
	 */
	private static final long MACPORTAL_DELETE = 2L;
	private static final long MACPORTAL_URL = 5L;
	private static final long MACPORTAL_USERNAME = 6L;
	private static final long MACPORTAL_PASSWORD = 7L;
	private static final long MACPORTAL_MAC = 8L;
	private static final long MACPORTAL_SAVE = 9L;
	private static final long EDIT_MACPORTAL_URL = 15L;
	private static final long EDIT_MACPORTAL_USERNAME = 16L;
	private static final long EDIT_MACPORTAL_PASSWORD = 17L;
	private static final long EDIT_MACPORTAL_MAC = 18L;
	private static final long MACPORTAL_DEVICE_ID = 21L;
	private static final long MACPORTAL_SERIAL_NO = 22L;
	private static final long EDIT_MACPORTAL_DEVICE_ID = 31L;
	private static final long EDIT_MACPORTAL_SERIAL_NO = 32L;
	private static final long MACPORTAL_CONTINUE = 90L;
	private static final long MACPORTAL_BACK = 91L;
	private static final long MACPORTAL_CLEARCACHE = 92L;
	private static final long CHANNEL_PREFIX = 93L;
	private static final long SVC_CHANNEL_NUMBERS = 94L;
	private static final long LOGIN_REQUIRED = 121211L;
	private static final long MACLOGIN_REQUIRED = 121212L;

	/**
	 * Index -1 opens the empty new-service form. List position plus 1024 edits a stored service,
	 * so 1026 edits the third. Index -2 also gives the new form but drops the Continue button.
	 */
	public static PlaylistSetupFragment newInstance(final long svcIdx) {
		final PlaylistSetupFragment f = new PlaylistSetupFragment();
		final Bundle args = new Bundle();
		args.putLong("arg.db.index", svcIdx);
		f.setArguments(args);
		return f;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		final String title = getString(R.string.setup_guidedstep_playlistxc_title);
		final String breadcrumb = getString(R.string.setup_guidedstep_playlistmac_breadcrumb);
		final String description = getString(R.string.setup_guidedstep_playlistmac_description);
		return new GuidanceStylist.Guidance(
				title,
				description,
				breadcrumb,
				null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int onProvideTheme() {
		return R.style.Theme_Leanback_GuidedStep;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads so that returning from a later step that saved the list shows the stored state.
		services = database.loadServices();
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// stored services are addressed by their list position plus 1024
		final long svcIdx = getArguments().getLong("arg.db.index");
		GuidedAction.Builder actionBuilder;

		// hasLicense, database and services are refreshed here because leanback builds these rows
		// before onResume runs, and the button rows built next depend on services.
		hasLicense = PrefsHelper.hasLicense(getActivity());
		database = new IptvServiceLoader(getActivity());
		services = database.loadServices();

		new ToastHelper(getActivity());
		new ErrorFragment();
		try {
			deviceMac = MacAddressUtil.generateRandomMac();
		}catch (Exception e) {e.printStackTrace();}
		GuidedAction playlistMacAddress;

		// Any non-negative index selects the edit layout, prefilled from services at index minus
		// 1024. The index is therefore expected to be at least 1024.
		if(getArguments().getLong("arg.db.index") > -1)
		{
			final String hideName = services.get((int)(svcIdx - 1024)).getMacPortalUrl();
			String dispName = hideName;

			// A hidden service shows asterisks instead of its URL. The save path spots the leading
			// asterisks and puts the stored URL back, so the mask is never written.
			if(services.get((int)(svcIdx - 1024)).isHidden())
				dispName = "***************";

			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(EDIT_MACPORTAL_URL);
			actionBuilder.title(R.string.enter_portal_url);
			actionBuilder.description("http://");
			// text for portal url
			actionBuilder.descriptionInputType(524288);
			actionBuilder.editInputType(524288);
			actionBuilder.descriptionEditInputType(524288);
			// A locked service shows its URL read-only; the other rows stay editable.
			if (services.get((int)(svcIdx - 1024)).isLocked())
				actionBuilder.descriptionEditable(false);
			else
				actionBuilder.descriptionEditable(true);
			actionBuilder.description(dispName);
			final GuidedAction playlistMacPortal = actionBuilder.build();
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(EDIT_MACPORTAL_MAC);
			actionBuilder.title(R.string.enter_mac_address);
			actionBuilder.descriptionEditInputType(0x00001001);
			actionBuilder.editInputType(0x00001001);
			actionBuilder.descriptionEditable(true);
			actionBuilder.description(services.get((int)(svcIdx - 1024)).getMacAddress());
			playlistMacAddress = actionBuilder.build();
			actions.add(playlistMacPortal);
			actions.add(playlistMacAddress);

			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(EDIT_MACPORTAL_DEVICE_ID);
			actionBuilder.title(R.string.enter_device_id);
			actionBuilder.descriptionInputType(524288);
			actionBuilder.editInputType(524288);
			actionBuilder.descriptionEditInputType(524288);
			actionBuilder.descriptionEditable(true);
			actionBuilder.description(services.get((int)(svcIdx - 1024)).getMacDeviceID());
			final GuidedAction portalDeviceID = actionBuilder.build();
			actions.add(portalDeviceID);

			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(EDIT_MACPORTAL_SERIAL_NO);
			actionBuilder.title(R.string.enter_serial_no);
			actionBuilder.descriptionInputType(524288);
			actionBuilder.editInputType(524288);
			actionBuilder.descriptionEditInputType(524288);
			actionBuilder.descriptionEditable(true);
			actionBuilder.description(services.get((int)(svcIdx - 1024)).getMacSerialNo());
			final GuidedAction portalSerialNo = actionBuilder.build();
			actions.add(portalSerialNo);

			// The option flags start from the stored service, so saving without touching the
			// checkboxes keeps their stored values.
			channelPrefixEnabled = services.get((int)(svcIdx - 1024)).useChannelPrefix();
			addOption(actions, CHANNEL_PREFIX, getString(R.string.setup_channel_prefix_title), getString(R.string.setup_channel_prefix_desc), channelPrefixEnabled);

			svcChannelNumbersEnabled = services.get((int)(svcIdx - 1024)).useSvcChannelNumbers();
			addOption(actions, SVC_CHANNEL_NUMBERS, getString(R.string.setup_portal_channelno_title), getString(R.string.setup_portal_channelno_desc), svcChannelNumbersEnabled);

			// The login checkbox always starts unchecked. Its username and password rows are
			// disabled and unfocusable but still prefilled; checking the box in
			// onGuidedActionClicked makes them usable.
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(MACLOGIN_REQUIRED);
			actionBuilder.title("Login Required");
			actionBuilder.checkSetId(-1);
			actionBuilder.checked(false);
			actions.add(actionBuilder.build());
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(EDIT_MACPORTAL_USERNAME);
			actionBuilder.title(getString(R.string.username));
			actionBuilder.descriptionInputType(524288);
			actionBuilder.editInputType(524288);
			actionBuilder.descriptionEditInputType(524288);
			actionBuilder.descriptionEditable(true);
			actionBuilder.enabled(false);
			actionBuilder.focusable(false);
			actionBuilder.description(services.get((int)(svcIdx - 1024)).getMacUsername());
			final GuidedAction playlistMacUsername = actionBuilder.build();
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(EDIT_MACPORTAL_PASSWORD);
			actionBuilder.title(getString(R.string.password));
			actionBuilder.descriptionEditable(true);
			actionBuilder.enabled(false);
			actionBuilder.focusable(false);
			actionBuilder.descriptionEditInputType(0x00000081);
			actionBuilder.editInputType(0x00000081);
			actionBuilder.description(services.get((int)(svcIdx - 1024)).getMacPassword());
			final GuidedAction playlistMacPassword = actionBuilder.build();
			actions.add(playlistMacUsername);
			actions.add(playlistMacPassword);
		}
		else
		{
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(MACPORTAL_URL);
			actionBuilder.title(R.string.enter_portal_url);
			actionBuilder.description("http://");
			// text for portal url
			actionBuilder.descriptionInputType(524288);
			actionBuilder.editInputType(524288);
			actionBuilder.descriptionEditInputType(524288);
			actionBuilder.descriptionEditable(true);
			final GuidedAction playlistMacPortal = actionBuilder.build();
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(MACPORTAL_MAC);
			actionBuilder.title(R.string.enter_mac_address);
			actionBuilder.description(deviceMac);
			actionBuilder.descriptionEditInputType(0x00001001);
			actionBuilder.editInputType(0x00001001);
			actionBuilder.descriptionEditable(true);
			playlistMacAddress = actionBuilder.build();
			actions.add(playlistMacPortal);
			actions.add(playlistMacAddress);

			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(MACPORTAL_DEVICE_ID);
			actionBuilder.title(R.string.enter_device_id);
			actionBuilder.descriptionInputType(524288);
			actionBuilder.editInputType(524288);
			actionBuilder.descriptionEditInputType(524288);
			actionBuilder.descriptionEditable(true);
			final GuidedAction portalDeviceID = actionBuilder.build();
			actions.add(portalDeviceID);

			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(MACPORTAL_SERIAL_NO);
			actionBuilder.title(R.string.enter_serial_no);
			actionBuilder.descriptionInputType(524288);
			actionBuilder.editInputType(524288);
			actionBuilder.descriptionEditInputType(524288);
			actionBuilder.descriptionEditable(true);
			final GuidedAction portalSerialNo = actionBuilder.build();
			actions.add(portalSerialNo);

			final String chanPrefix = getString(R.string.setup_channel_prefix_title);
			final String svcPrefix = getString(R.string.setup_channel_prefix_desc);
			// These option rows start unchecked, matching the false defaults of
			// channelPrefixEnabled and svcChannelNumbersEnabled.
			actionBuilder = new GuidedAction.Builder(null);
			actionBuilder.id(CHANNEL_PREFIX);
			actionBuilder.title(chanPrefix);
			actionBuilder.description(svcPrefix);
			actionBuilder.multilineDescription(true);
			actionBuilder.checkSetId(-1);
			actions.add(actionBuilder.build());

			final String portalChannelTitle = getString(R.string.setup_portal_channelno_title);
			final String portalChannelDesc = getString(R.string.setup_portal_channelno_desc);
			actionBuilder = new GuidedAction.Builder(null);
			actionBuilder.id(SVC_CHANNEL_NUMBERS);
			actionBuilder.title(portalChannelTitle);
			actionBuilder.description(portalChannelDesc);
			actionBuilder.multilineDescription(true);
			actionBuilder.checkSetId(-1);
			actions.add(actionBuilder.build());

			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(LOGIN_REQUIRED);
			actionBuilder.title(getString(R.string.login_requires));
			actionBuilder.checkSetId(-1);
			actionBuilder.checked(false);
			actions.add(actionBuilder.build());
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(MACPORTAL_USERNAME);
			actionBuilder.title(getString(R.string.username));
			actionBuilder.enabled(false);
			actionBuilder.focusable(false);
			actionBuilder.descriptionInputType(524288);
			actionBuilder.editInputType(524288);
			actionBuilder.descriptionEditInputType(524288);
			actionBuilder.descriptionEditable(true);
			final GuidedAction playlistMacUsername = actionBuilder.build();
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(MACPORTAL_PASSWORD);
			actionBuilder.enabled(false);
			actionBuilder.focusable(false);
			actionBuilder.title(getString(R.string.password));
			actionBuilder.descriptionEditInputType(0x00000081);
			actionBuilder.editInputType(0x00000081);
			actionBuilder.descriptionEditable(true);
			final GuidedAction playlistMacPassword = actionBuilder.build();
			actions.add(playlistMacUsername);
			actions.add(playlistMacPassword);
		}
	}

	/**
	 * Adds one checkbox row. Check set -1 is leanback's checkbox set, which the click handler uses
	 * to tell options apart from buttons. The parameter is a raw List so it accepts any action
	 * list.
	 */
	public static void addOption(final List actions, final long contentId, final String name, final String desc, final boolean isOn) {
		final GuidedAction.Builder optionBuilder = new GuidedAction.Builder(null);
		optionBuilder.id(contentId);
		optionBuilder.title(name);
		optionBuilder.description(desc);
		optionBuilder.multilineDescription(true);
		optionBuilder.checkSetId(-1);
		optionBuilder.checked(isOn);
		actions.add(optionBuilder.build());
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		// Runs for every click, and checkbox rows are handled first. Their isChecked already holds
		// the new state, so the flags simply copy it.
		if ((action.getId() == CHANNEL_PREFIX)) {
			channelPrefixEnabled = action.isChecked();
		}
		if ((action.getId() == SVC_CHANNEL_NUMBERS)) {
			svcChannelNumbersEnabled = action.isChecked();
		}
		// Login toggles find the username and password rows by id and flip enabled and focusable
		// together. A position of -1 means the row is not in this layout, and it is skipped.
		// notifyActionChanged is posted to the UI thread so the row redraws.
		if ((action.getId() == LOGIN_REQUIRED) && action.isChecked()) {
			try {

				final int usrIdx = findActionPositionById(MACPORTAL_USERNAME);
				if (usrIdx > 0) {
					final GuidedAction action1 = getActions().get(usrIdx);
					action1.setEnabled(true);
					action1.setFocusable(true);
					final int usrIdx1 = usrIdx;
					requireActivity().runOnUiThread(() -> {
						try {
							notifyActionChanged(usrIdx1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
				final int pwdIdx = findActionPositionById(MACPORTAL_PASSWORD);
				if (pwdIdx > 0) {
					final GuidedAction action2 = getActions().get(pwdIdx);
					action2.setEnabled(true);
					action2.setFocusable(true);
					final int pwdIdx1 = pwdIdx;
					requireActivity().runOnUiThread(() -> {
						try {
							notifyActionChanged(pwdIdx1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}

			}catch (Exception e) {
				// failures while refreshing the login fields are ignored
			}

		}else if((action.getId() == LOGIN_REQUIRED) && !action.isChecked()) {
			try {

				final int usrIdx = findActionPositionById(MACPORTAL_USERNAME);
				if (usrIdx > 0) {
					final GuidedAction action1 = getActions().get(usrIdx);
					action1.setEnabled(false);
					action1.setFocusable(false);
					final int usrIdx1 = usrIdx;
					requireActivity().runOnUiThread(() -> {
						try {
							notifyActionChanged(usrIdx1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
				final int pwdIdx = findActionPositionById(MACPORTAL_PASSWORD);
				if (pwdIdx > 0) {
					final GuidedAction action2 = getActions().get(pwdIdx);
					action2.setEnabled(false);
					action2.setFocusable(false);
					final int pwdIdx1 = pwdIdx;
					requireActivity().runOnUiThread(() -> {
						try {
							notifyActionChanged(pwdIdx1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}

			}catch (Exception e) {
				// failures while refreshing the login fields are ignored
			}

		}else if((action.getId() == MACLOGIN_REQUIRED) && action.isChecked()) {
			try {

				final int usrIdx = findActionPositionById(EDIT_MACPORTAL_USERNAME);
				if (usrIdx > 0) {
					final GuidedAction action1 = getActions().get(usrIdx);
					action1.setEnabled(true);
					action1.setFocusable(true);
					final int usrIdx1 = usrIdx;
					requireActivity().runOnUiThread(() -> {
						try {
							notifyActionChanged(usrIdx1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
				final int pwdIdx = findActionPositionById(EDIT_MACPORTAL_PASSWORD);
				if (pwdIdx > 0) {
					final GuidedAction action2 = getActions().get(pwdIdx);
					action2.setEnabled(true);
					action2.setFocusable(true);
					final int pwdIdx1 = pwdIdx;
					requireActivity().runOnUiThread(() -> {
						try {
							notifyActionChanged(pwdIdx1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}

			}catch (Exception e) {
				// failures while refreshing the login fields are ignored
			}

		}else if((action.getId() == MACLOGIN_REQUIRED) && !action.isChecked()) {
			try {

				final int usrIdx = findActionPositionById(EDIT_MACPORTAL_USERNAME);
				if (usrIdx > 0) {
					final GuidedAction action1 = getActions().get(usrIdx);
					action1.setEnabled(false);
					action1.setFocusable(false);
					final int usrIdx1 = usrIdx;
					requireActivity().runOnUiThread(() -> {
						try {
							notifyActionChanged(usrIdx1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}
				final int pwdIdx = findActionPositionById(EDIT_MACPORTAL_PASSWORD);
				if (pwdIdx > 0) {
					final GuidedAction action2 = getActions().get(pwdIdx);
					action2.setEnabled(false);
					action2.setFocusable(false);
					final int pwdIdx1 = pwdIdx;
					requireActivity().runOnUiThread(() -> {
						try {
							notifyActionChanged(pwdIdx1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}

			}catch (Exception e) {
				// failures while refreshing the login fields are ignored
			}

		}
		// Only rows outside the checkbox set reach the button handling, so ticking an option never
		// saves or navigates.
		if (action.getCheckSetId() != -1)
		{
			String macPortalUrl = "";
			String macAddress = "";

			// Continue or Save on a stored service. The fields are read from the EDIT_ rows and
			// written into services at index minus 1024; for example, 1025 gives position 1.
			if ((action.getId() == MACPORTAL_CONTINUE || action.getId() == MACPORTAL_SAVE) && getArguments().getLong("arg.db.index") > -1) {
				// Reloads first so the edit is applied to the latest stored list.
				services = database.loadServices();
				final long svcIdx = getArguments().getLong("arg.db.index") - 1024;
				GuidedAction playlistMacPortal1;
				playlistMacPortal1 = findActionById(EDIT_MACPORTAL_URL);
				CharSequence playlistUrl = playlistMacPortal1.getDescription();
				if (playlistUrl.toString().startsWith("**********")) playlistUrl = services.get((int) svcIdx).getMacPortalUrl();
				GuidedAction playlistMacAddress;
				playlistMacAddress = findActionById(EDIT_MACPORTAL_MAC);
				final CharSequence portalMacAddress = playlistMacAddress.getDescription();
				GuidedAction playlistMacAddr;
				playlistMacAddr = findActionById(EDIT_MACPORTAL_DEVICE_ID);
				CharSequence portalDeviceId = playlistMacAddr.getDescription();
				GuidedAction playlistPortalSerialNo;
				playlistPortalSerialNo = findActionById(EDIT_MACPORTAL_SERIAL_NO);
				CharSequence portalSerialNo = playlistPortalSerialNo.getDescription();
				GuidedAction playlistMacUser;
				playlistMacUser = findActionById(EDIT_MACPORTAL_USERNAME);
				CharSequence portalMacUser = playlistMacUser.getDescription();
				GuidedAction playlistMacPass;
				playlistMacPass = findActionById(EDIT_MACPORTAL_PASSWORD);
				CharSequence portalMacPass = playlistMacPass.getDescription();
				// The URL must match Patterns.WEB_URL. On failure a toast is shown and the form
				// stays open with the text left as typed.
				if (playlistUrl == null || TextUtils.isEmpty(playlistUrl) || !Patterns.WEB_URL.matcher(
						playlistUrl).matches())
				{
					Toast.makeText(getActivity(), R.string.playlist_url_invalid,
							Toast.LENGTH_SHORT)
							.show();
					playlistMacPortal1.setDescription(playlistUrl);
				}
				else if (portalMacAddress == null || TextUtils.isEmpty(portalMacAddress)
						|| !Pattern.compile(
						"^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})|([0-9a-fA-F]{4}\\.[0-9a-fA-F]{4}\\.[0-9a-fA-F]{4})$")
						.matcher(portalMacAddress.toString()).matches()
				) {

					Toast.makeText(getActivity(), R.string.mac_address_invalid, Toast.LENGTH_SHORT)
							.show();
				}
				else

				{
					// Optional fields left empty are stored as empty strings rather than null.
					if (portalMacUser == null || TextUtils.isEmpty(
							portalMacUser)) portalMacUser = "";
					if (portalMacPass == null || TextUtils.isEmpty(
							portalMacPass)) portalMacPass = "";
					if (portalDeviceId == null || TextUtils.isEmpty(
							portalDeviceId)) portalDeviceId = "";
					if (portalSerialNo == null || TextUtils.isEmpty(
							portalSerialNo)) portalSerialNo = "";

					// Each stored value is replaced by the trimmed field text only when the stored
					// value is null or differs.
					if(services.get((int) svcIdx).getMacPortalUrl() == null || (services.get((int) svcIdx).getMacPortalUrl() != null && !services.get((int) svcIdx).getMacPortalUrl().equals(playlistUrl.toString().trim())))
					{
						services.get((int) svcIdx).setMacPortalUrl(playlistUrl.toString().trim());

					}
					if(services.get((int) svcIdx).getMacAddress() == null || (services.get((int) svcIdx).getMacAddress() != null && !services.get((int) svcIdx).getMacAddress().equals(portalMacAddress.toString().trim())))
					{
						services.get((int) svcIdx).setMacAddress(portalMacAddress.toString().trim());

					}

					if(services.get((int) svcIdx).getMacDeviceID() == null || (services.get((int) svcIdx).getMacDeviceID() != null && !services.get((int) svcIdx).getMacDeviceID().equals(portalDeviceId.toString().trim())))
					{
						services.get((int) svcIdx).setMacDeviceID(portalDeviceId.toString().trim());

					}
					if(services.get((int) svcIdx).getMacSerialNo() == null || (services.get((int) svcIdx).getMacSerialNo() != null && !services.get((int) svcIdx).getMacSerialNo().equals(portalSerialNo.toString().trim())))
					{
						services.get((int) svcIdx).setMacSerialNo(portalSerialNo.toString().trim());

					}
					if(services.get((int) svcIdx).getMacUsername() == null || (services.get((int) svcIdx).getMacUsername() != null && !services.get((int) svcIdx).getMacUsername().equals(portalMacUser.toString().trim())))
					{
						services.get((int) svcIdx).setMacUsername(portalMacUser.toString().trim());

					}
					if(services.get((int) svcIdx).getMacPassword() == null || (services.get((int) svcIdx).getMacPassword() != null && !services.get((int) svcIdx).getMacPassword().equals(portalMacPass.toString().trim())))
					{
						services.get((int) svcIdx).setMacPassword(portalMacPass.toString().trim());

					}
					if(channelPrefixEnabled)
					{
						services.get((int) svcIdx).setChannelPrefix(1);
					} else {
						services.get((int) svcIdx).setChannelPrefix(0);
					}
					if(svcChannelNumbersEnabled)
					{
						services.get((int) svcIdx).setSvcChannelNumbers(1);
					} else {
						services.get((int) svcIdx).setSvcChannelNumbers(0);
					}

					macPortalUrl = playlistUrl.toString();
					macAddress = portalMacAddress.toString();
					final String portalMacUserName = portalMacUser.toString();
					final String portalMacPassWord = portalMacPass.toString();
					final String portalDeviceID = portalDeviceId.toString();
					final String portalSerialNumber = portalSerialNo.toString();

					// Saves and reloads so the static list and storage agree before leaving this
					// screen.
					database.saveServices(services);
					services = database.loadServices();

					// Save returns to the previous screen. Continue opens the loading step with
					// the plain list position, which PortalFetchTask and GroupSelectionFragment
					// use directly.
					if(action.getId() == MACPORTAL_SAVE)
					{

						requireActivity().getSupportFragmentManager().popBackStack();
					}else{
						final GuidedStepSupportFragment fragment = PlaylistSetupFragment.MacLoadingFragment.newInstance(macPortalUrl, macAddress, portalMacUserName, portalMacPassWord, portalDeviceID, portalSerialNumber, (int)svcIdx);
						add(requireActivity().getSupportFragmentManager(), fragment);
					}

				}}
			else if ((action.getId() == MACPORTAL_CONTINUE || action.getId() == MACPORTAL_SAVE) && getArguments().getLong("arg.db.index") <= -1)
			{
				int svcIdx = -1;
				GuidedAction playlistMacPortal1;
				playlistMacPortal1 = findActionById(MACPORTAL_URL);
				CharSequence playlistUrl = playlistMacPortal1.getDescription();
				GuidedAction playlistMacAddress;
				playlistMacAddress = findActionById(MACPORTAL_MAC);
				CharSequence portalMacAddress = playlistMacAddress.getDescription();
				GuidedAction playlistMacAddr;
				playlistMacAddr = findActionById(MACPORTAL_DEVICE_ID);
				CharSequence portalDeviceId = playlistMacAddr.getDescription();
				GuidedAction playlistPortalSerialNo;
				playlistPortalSerialNo = findActionById(MACPORTAL_SERIAL_NO);
				CharSequence portalSerialNo = playlistPortalSerialNo.getDescription();
				GuidedAction playlistMacUser;
				playlistMacUser = findActionById(MACPORTAL_USERNAME);
				CharSequence portalMacUser = playlistMacUser.getDescription();
				GuidedAction playlistMacPass;
				playlistMacPass = findActionById(MACPORTAL_PASSWORD);
				CharSequence portalMacPass = playlistMacPass.getDescription();
				if (playlistUrl == null || TextUtils.isEmpty(playlistUrl) || !Patterns.WEB_URL.matcher(
						playlistUrl).matches()||
						!playlistUrl.toString().trim().startsWith("http"))
				{
					Toast.makeText(getActivity(), R.string.playlist_url_invalid,
							Toast.LENGTH_SHORT)
							.show();
					playlistMacPortal1.setDescription(playlistUrl);
				}
				else if(portalMacAddress == null || TextUtils.isEmpty(portalMacAddress)
						|| !Pattern.compile(
						"^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})|([0-9a-fA-F]{4}\\.[0-9a-fA-F]{4}\\.[0-9a-fA-F]{4})$")
						.matcher(portalMacAddress.toString()).matches()
				) {

					Toast.makeText(getActivity(), R.string.mac_address_invalid, Toast.LENGTH_SHORT)
							.show();
				}

				else

				{
					if (portalMacUser == null || TextUtils.isEmpty(
							portalMacUser)) portalMacUser = "";
					if (portalMacPass == null || TextUtils.isEmpty(
							portalMacPass)) portalMacPass = "";
					if (portalDeviceId == null || TextUtils.isEmpty(
							portalDeviceId)) portalDeviceId = "";
					if (portalSerialNo == null || TextUtils.isEmpty(
							portalSerialNo)) portalSerialNo = "";

					final String unixTime = androidx.activity.a0_2.f("MAC:", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
					// pendingService holds the new service in memory; nothing is stored yet.
					pendingService = new IptvService(1004, unixTime);


					pendingService.setMacPortalUrl(playlistUrl.toString().trim());
					pendingService.setMacAddress(portalMacAddress.toString().trim());
					pendingService.setMacUsername(portalMacUser.toString().trim());
					pendingService.setMacPassword(portalMacPass.toString().trim());
					pendingService.setMacDeviceID(portalDeviceId.toString().trim());
					pendingService.setMacSerialNo(portalSerialNo.toString().trim());

					if(channelPrefixEnabled)
					{
						pendingService.setChannelPrefix(1);
					} else {
						pendingService.setChannelPrefix(0);
					}
					if(svcChannelNumbersEnabled)
					{
						pendingService.setSvcChannelNumbers(1);
					} else {
						pendingService.setSvcChannelNumbers(0);
					}

					macPortalUrl = playlistUrl.toString();
					macAddress = portalMacAddress.toString();
					final String portalMacUserName = portalMacUser.toString();
					final String portalMacPassWord = portalMacPass.toString();
					final String portalDeviceID = portalDeviceId.toString();
					final String portalSerialNumber = portalSerialNo.toString();
					// Save appends the service to services and stores it at once. Continue leaves
					// it in pendingService and passes -1, so the group step appends it after the
					// genres are chosen.
					if(action.getId() == MACPORTAL_SAVE)
					{
						services.add(pendingService);

						database.saveServices(services);
						services = database.loadServices();
						try
						{
							requireActivity().getSupportFragmentManager().popBackStack();
						}catch (Exception e) {e.printStackTrace();}
					}else
				{
					final GuidedStepSupportFragment fragment = PlaylistSetupFragment.MacLoadingFragment.newInstance(macPortalUrl, macAddress, portalMacUserName, portalMacPassWord, portalDeviceID, portalSerialNumber, (int)svcIdx);
					add(requireActivity().getSupportFragmentManager(), fragment);
				}

				}}
			else if (action.getId() == MACPORTAL_DELETE && getArguments().getLong("arg.db.index") > -1)
			{
				final long svcIdx = getArguments().getLong("arg.db.index") - 1024;
				try {
					final String basePath = PrefsHelper.getBasePath();
					final long hashCode = services.get((int) svcIdx).getHashCode();
					new ServiceTasks.DeleteServiceTask(getActivity(), basePath, hashCode).execute(new Void[0]);
					services.get((int) svcIdx).setServiceName("Deleted");
					services.get((int) svcIdx).setServiceType(0);
					services.get((int) svcIdx).setActive(-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				database.saveServices(services);
				services = database.loadServices();
				// Pops this form, then pops back to the first back-stack entry (flag 0 keeps that
				// entry) and shows PlaylistSetupFragment2 on top.
				requireActivity().getSupportFragmentManager().popBackStack();
				final int firstEntryId = requireActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId();
				requireActivity().getSupportFragmentManager().popBackStack(firstEntryId, 0);
				final GuidedStepSupportFragment fragment = new PlaylistSetupFragment2();
				add(requireActivity().getSupportFragmentManager(), fragment);
			}
			else if (action.getId() == MACPORTAL_CLEARCACHE && getArguments().getLong("arg.db.index") > -1)
			{
				// Clearing the cache runs on a worker thread. Looper.prepare gives that thread a
				// message queue before the toast is raised from it. The button is always shown,
				// but this branch only acts for a stored service.
				final FragmentActivity activity = requireActivity();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						final PlaylistSetupFragment fragment = PlaylistSetupFragment.this;
						final int svcIdx = (int) (fragment.getArguments().getLong("arg.db.index") - 1024);
						// Clears cached entries for the playlist URL and for each EPG source that
						// starts with http or file. It then deletes the tempdata/mac folder under
						// the cache path.
						final String playlistUrl = services.get(svcIdx).getPlaylistUrl();
						fileUtils.clearEntries(activity, playlistUrl);
						if (services.get(svcIdx).getEPG1() != null && (services.get(svcIdx).getEPG1().startsWith("http")
								|| services.get(svcIdx).getEPG1().startsWith("file"))) {
							fileUtils.clearEntries(activity, services.get(svcIdx).getEPG1());
						}
						if (services.get(svcIdx).getEPG2() != null && (services.get(svcIdx).getEPG2().startsWith("http")
								|| services.get(svcIdx).getEPG2().startsWith("file"))) {
							fileUtils.clearEntries(activity, services.get(svcIdx).getEPG2());
						}
						if (services.get(svcIdx).getEPG3() != null && (services.get(svcIdx).getEPG3().startsWith("http")
								|| services.get(svcIdx).getEPG3().startsWith("file"))) {
							fileUtils.clearEntries(activity, services.get(svcIdx).getEPG3());
						}
						if (services.get(svcIdx).getEPG4() != null && (services.get(svcIdx).getEPG4().startsWith("http")
								|| services.get(svcIdx).getEPG4().startsWith("file"))) {
							fileUtils.clearEntries(activity, services.get(svcIdx).getEPG4());
						}
						final String macCacheDir = PlaylistCache.getCachePath(activity) + "/tempdata/mac/";
						try {
							PlaylistCache.deleteRecursive(new File(macCacheDir));
						} catch (Exception e) {
							e.printStackTrace();
						}
						new ToastHelper(activity).showToast(
								activity.getResources().getString(R.string.cache_cleared),
								activity.getResources().getString(R.string.notice));
					}
				}).start();
			}
			else if (action.getId() == MACPORTAL_BACK)
			{
				// Back pops this step without saving anything.
				requireActivity().getSupportFragmentManager().popBackStack();
			}

		}
	}

	@Override
	public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// List position of the service. For a new form it is negative (-1 gives -1025), so it
		// never matches activeSvc.
		final long s = getArguments().getLong("arg.db.index") - 1024;
		final int activeSvc = PrefsHelper.getActiveServiceIndex(getActivity());
		GuidedAction.Builder actionBuilder1;

		// Index -2 gets no Continue button.
		if(getArguments().getLong("arg.db.index") != -2L) {
			actionBuilder1 = new GuidedAction.Builder(getActivity());
			actionBuilder1.id(MACPORTAL_CONTINUE);
			// Without a license and with more than one service, only the active service gets
			// enabled(true) here.
			if (services.size() > 1 && !hasLicense && activeSvc != (int) s)
				actionBuilder1.enabled(false);
			else
				actionBuilder1.enabled(true);
			actionBuilder1.title(getString(R.string.continue_txt));
			android.support.v4.media.session.ScreenHelpers.addAction(actionBuilder1, MACPORTAL_CONTINUE, actions);
		}
		actionBuilder1 = new GuidedAction.Builder(getActivity());
		actionBuilder1.id(MACPORTAL_SAVE);
		// enabled(true) applies only once at least one service is stored.
		if(services.size() >= 1)
			actionBuilder1.enabled(true);
		else
			actionBuilder1.enabled(false);
		actionBuilder1.title(getString(R.string.save));
		actionBuilder1.clickAction(MACPORTAL_SAVE);
		actions.add(actionBuilder1.build());
		// Delete is offered only for a stored service.
		if(getArguments().getLong("arg.db.index") > -1) {
			actionBuilder1 = new GuidedAction.Builder(getActivity());
			actionBuilder1.id(MACPORTAL_DELETE);
			actionBuilder1.enabled(true);
			actionBuilder1.title(getString(R.string.delete));
			android.support.v4.media.session.ScreenHelpers.addAction(actionBuilder1, MACPORTAL_DELETE, actions);
		}
		actionBuilder1 = new GuidedAction.Builder(getActivity());
		actionBuilder1.id(MACPORTAL_CLEARCACHE);
		actionBuilder1.enabled(true);
		actionBuilder1.title(getString(R.string.clear_cache));
		android.support.v4.media.session.ScreenHelpers.addAction(actionBuilder1, MACPORTAL_CLEARCACHE, actions);
	}

	/**
	 * Loading step shown while PortalFetchTask talks to the portal; the task replaces it with the
	 * group picker or an error screen.
	 */
	public static class MacLoadingFragment extends GuidedStepSupportFragment {

		/**
		 * Static slot that the error runnables fill and show.
		 */
		public static ErrorFragment errorFragment;
		/**
		 * Holds the PortalClient singleton once a fetch has started. onPause checks it to decide
		 * whether to mark the fetch as interrupted.
		 */
		public static PortalClient portalClient;
		public TextView guidanceView;
		/**
		 * Login result written by PortalFetchTask. It starts null on each new instance, which
		 * makes the task log in.
		 */
		public String portalResponse;
		public MacLoadingFragment() {
			super();
		}

		public static MacLoadingFragment newInstance(final String macUrl, final String macAddress, final String macUsername, final String macPassword, final String macDeviceID, final String macSerialNo, final int svcIndex) {
			final MacLoadingFragment f = new MacLoadingFragment();
			final Bundle args = new Bundle();
			args.putString("arg.mac.portal", macUrl);
			args.putString("arg.mac.address", macAddress);
			args.putString("arg.mac.user", macUsername);
			args.putString("arg.mac.pass", macPassword);
			args.putString("arg.mac.deviceid", macDeviceID);
			args.putString("arg.mac.serialno", macSerialNo);
			// 1004 is the value PortalFetchTask requires before it does any work. The list
			// position goes under arg.idx.index, with -1 for a new service.
			args.putInt("arg.service.index", 1004);
			args.putInt("arg.idx.index", svcIndex);
			f.setArguments(args);
			return f;
		}

		@Override
		public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
			final String title = getString(R.string.setup_guidedstep_playlistmain_title);
			final String desc = getString(R.string.just_a_second);
			final String breadcrumb = getString(R.string.setup_guidedstep_plvalidation_breadcrumb);
			return new GuidanceStylist.Guidance(
					title,
					desc,
					breadcrumb,
					null);
		}

		@Override
		public int onProvideTheme() {
			return R.style.Theme_Leanback_GuidedStep;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			errorFragment = new ErrorFragment();
		}
		@Override
		public void onStart() {
			super.onStart();
			// A new fetch thread starts on every onStart, so coming back to this step after it was
			// stopped runs the whole fetch again.
			new Thread(new PortalFetchTask(this)).start();}
		@Override
		public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

			final GuidedAction.Builder actionBuilder;
			actionBuilder = new GuidedAction.Builder(getActivity());
			actionBuilder.id(1);
			actionBuilder.title(R.string.processing);
			// A single info-only row that the user cannot act on.
			actionBuilder.infoOnly(true);

			actions.add(actionBuilder.build());
		}
		@Override
		public GuidedActionsStylist onCreateActionsStylist() {
			return new ProgressActionPresenter();
		}

		@Override
		public void onPause() {

			super.onPause();
			// Marks the fetch as interrupted, so the next fetch waits two seconds before logging
			// in.
			if (portalClient != null)
				PortalClient.endpointRetried = true;
		}
	}

	/**
	 * Lets the user pick which portal genres stay active, then saves the service and opens the EPG
	 * editor.
	 */
	public static class GroupSelectionFragment extends GuidedStepSupportFragment {
		public ArrayList<String> groups;
		public GroupSelectionFragment() {
			super();
		}

		/**
		 * groupIndex arrives as the 1004 marker and idxIdx as the list position, with -1 meaning
		 * pendingService.
		 */
		public static GroupSelectionFragment newInstance(final String macUrl, final String macAddress, final String macUsername, final String macPassword, final String macDeviceID, final String macSerialNo, final ArrayList<String> groupIdx, final int groupIndex, String exp_date, final int idxIdx) {
			final GroupSelectionFragment f = new GroupSelectionFragment();
			final Bundle args = new Bundle();
			args.putString("arg.mac.portal", macUrl);
			args.putString("arg.mac.address", macAddress);
			args.putString("arg.mac.user", macUsername);
			args.putString("arg.mac.pass", macPassword);
			args.putString("arg.mac.deviceid", macDeviceID);
			args.putString("arg.mac.serialno", macSerialNo);
			args.putStringArrayList("arg.group.index", groupIdx);
			args.putString("arg.expire.index", exp_date);
			args.putInt("arg.service.index", groupIndex);
			args.putInt("arg.idx.index", idxIdx);
			f.setArguments(args);
			return f;
		}

		@Override
		public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
			getArguments().getStringArrayList("arg.group.index").size();
			final String title = getString(R.string.setup_guidedstep_playlistmain_title);
			// The description shows the expiry date PortalFetchTask found, which reads unknown
			// when none was read.
			final String desc = androidx.activity.a0_2.f("Exp. Date: ", getArguments().getString("arg.expire.index"));
			final String breadcrumb = getString(R.string.setup_guidedstep_results_breadcrumb);
			return new GuidanceStylist.Guidance(
					title,
					desc,
					breadcrumb,
					null);
		}

		@Override
		public int onProvideTheme() {
			return R.style.Theme_Leanback_GuidedStep;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			new ErrorFragment();

		}

		@Override
		public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

			groups = getArguments().getStringArrayList("arg.group.index");
			int idxIdx = getArguments().getInt("arg.idx.index");
			// Adds one checkbox per non-blank group. A row starts checked only for a stored
			// service whose active groups contain the trimmed name; for a new service all rows
			// start unchecked.
			for (int i = 0; i < groups.size(); i++) {
				if(groups.get(i).trim().equals("")) continue;
				final GuidedAction.Builder actionBuilder1;
				if(idxIdx == -1 || services.get(idxIdx) == null || services.get(idxIdx).getActiveGroups() == null || services.get(idxIdx).getActiveGroups().size() <= 0 || !services.get(idxIdx).getActiveGroups().contains(groups.get(i).trim()))
				{
					actionBuilder1 = new GuidedAction.Builder(getActivity());
					actionBuilder1.title(groups.get(i));
					actionBuilder1.checkSetId(-1);
					actionBuilder1.checked(false);
				}else {
					actionBuilder1 = new GuidedAction.Builder(getActivity());
					actionBuilder1.title(groups.get(i));
					actionBuilder1.checkSetId(-1);
					actionBuilder1.checked(true);
				}

				actions.add(actionBuilder1.build());
			}
		}
		@Override
		public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {

			GuidedAction.Builder actionBuilder1;
			actionBuilder1 = new GuidedAction.Builder(getActivity());
			actionBuilder1.id(MACPORTAL_SAVE);
			actionBuilder1.enabled(true);
			actionBuilder1.title(getString(R.string.save));
			android.support.v4.media.session.ScreenHelpers.addAction(actionBuilder1, MACPORTAL_SAVE, actions);
		}

		@Override
		public void onGuidedActionClicked(GuidedAction action) {
			String svcName = "";
			ArrayList<String> activeGroups = new ArrayList<String>();
			try
			{
				activeGroups.clear();
			}catch (Exception e) {e.printStackTrace();}

			// Collects the toString of each checked row, without duplicates.
			if (action.getId() == MACPORTAL_SAVE) {
				final int total = getActions().size();
				int idxIdx = getArguments().getInt("arg.idx.index");
				for (int index = 0; index < total; index++)
				{
					if(getActions().get(index).isChecked())
					{
						try
						{
							if(!activeGroups.contains(getActions().get(index).toString()))
								activeGroups.add(getActions().get(index).toString());
						}catch (Exception e) {e.printStackTrace();}
					}
				}
				// nothing selected: keep every group
				if(total > 0 && activeGroups.size() <= 0)
				{
					for (int index = 0; index < total; index++)
					{

						try
						{
							if(!activeGroups.contains(getActions().get(index).toString()))
								activeGroups.add(getActions().get(index).toString());
						}catch (Exception e) {e.printStackTrace();}
					}
				}
					// A stored service gets its active groups replaced. For a new service they are
					// set on pendingService, which is only now appended to services.
					if(idxIdx > -1)
					{
						if(!(services.get(idxIdx) == null || services.get(idxIdx).getActiveGroups() == null) && services.get(idxIdx).getActiveGroups() != null)
						{
							services.get(idxIdx).getActiveGroups().clear();
						}
						services.get(idxIdx).setActiveGroups(activeGroups);
						svcName = services.get(idxIdx).getServiceName();
					}else {

						int size = activeGroups.size();
						pendingService.setActiveGroups(activeGroups);
						svcName = pendingService.getServiceName();
						services.add(pendingService);
						size = services.size();
					}
					// Saves and reloads, then opens the EPG editor with the same position (-1 for
					// a new service) and the service name.
					database.saveServices(services);
				services = database.loadServices();
				int sise = services.size();
				EpgSourceFragment.EpgEditFragment fragment = EpgSourceFragment.EpgEditFragment.newInstance(idxIdx, svcName);
				add(requireActivity().getSupportFragmentManager(), fragment);
				}
			}

	}
}
