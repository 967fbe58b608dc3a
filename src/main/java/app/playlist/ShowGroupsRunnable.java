/*
 * Switches from the loading step to the group picker on the UI thread once PortalFetchTask has the
 * genres. It pops the loading step off the back stack and adds a GroupSelectionFragment. That
 * fragment is built from the form values, groups, expiry date and list position carried over here.
 */
package app.playlist;

import androidx.leanback.app.GuidedStepSupportFragment;

import java.util.ArrayList;

public final class ShowGroupsRunnable implements Runnable
{
	/**
	 * The fetch task, whose owner gives access to the activity.
	 */
	public final PortalFetchTask fragment;
	public final ArrayList<String> groups;
	public final int serviceIndex;
	public final int idxIndex;
	/**
	 * The form values are passed through unchanged; serviceIndex holds the 1004 marker and
	 * idxIndex the list position.
	 */
	public final String portalUrl, macAddress, username, password, deviceId, serialNo;
	public final String expireDate;

	public ShowGroupsRunnable(PortalFetchTask fragment, String portalUrl,
			String macAddress,
			String username,
			String password,
			String deviceId,
			String serialNo,
			ArrayList<String> groups,
			int idx,
			String expireDate,
			int idxIdx) {
		this.fragment = fragment;
		this.portalUrl = portalUrl;
		this.macAddress = macAddress;
		this.username = username;
		this.password = password;
		this.deviceId = deviceId;
		this.serialNo = serialNo;
		this.groups = groups;
		this.serviceIndex = idx;
		this.expireDate = expireDate;
		this.idxIndex = idxIdx;

	}

	@Override
	public void run() {
		try
		{

			// If the pop throws, the error is printed and the picker is still added.
			fragment.owner.requireActivity().getSupportFragmentManager().popBackStack();
		} catch (Exception e)
		{
			try
			{
				e.printStackTrace();
			}catch (Exception ee) {
				return;
			}
		}
		try
		{
			// A failure while building or adding the picker is printed and nothing more happens.
			PlaylistSetupFragment.GroupSelectionFragment fragment2 = PlaylistSetupFragment.GroupSelectionFragment.newInstance(portalUrl, macAddress, username, password, deviceId, serialNo, groups, serviceIndex, expireDate, idxIndex);
			GuidedStepSupportFragment.add(fragment.owner.requireActivity().getSupportFragmentManager(), fragment2);

		} catch (Exception e)
		{
			try
			{
				e.printStackTrace();
			}catch (Exception ee) {
				return;
			}
		}

	}
}
