/*
 * Runs a two-step Leanback guided setup that chooses which stored IPTV services are active. The
 * outer step groups services by type under three expandable options: type 1001, XC, and type 1003.
 * Checking an entry inside an option opens ActivateStepFragment with that service's position and
 * title. That step shows one checkbox per service, except the built-in Deleted entry, and saves
 * the filtered list with order numbers. On any button press it writes the checkbox states back
 * through IptvServiceLoader. Activate then requires at least one active service, updates the EPG
 * sync settings, cancels pending syncs and opens ChannelSetupFragment. Both fragments share the
 * static services list and serviceDb loader.
 */
package app.playlist;

import androidx.fragment.app.FragmentTransaction;
import java.util.List;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.sync.AbstractEpgSyncJob;
import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tv.R;

import com.solrorio.tuner.util.IptvServiceLoader;
import app.tvsetup.ChannelSetupFragment;

import java.util.ArrayList;

public class ServiceActivateFragment extends GuidedStepSupportFragment {

    /**
     * These are the button ids that ActivateStepFragment.onGuidedActionClicked branches on.
     */
    private static final int ACTION_YES = 101;
    private static final int ACTION_NO = 8;
    private static final int ACTION_ACTIVATE = 9;
    private static final int ACTION_ADD_NEW = 1011;

    /**
     * These are service type codes compared with IptvService.getServiceType(). Types 1003, 1006
     * and 1007 are compared as bare numbers elsewhere in this file.
     */
    private static final int SVC_PLAYLIST = 1001;
    private static final int SVC_M3U = 1004;
    private static final int SVC_XC = 1002;

    /**
     * These fields are static, so the outer fragment and the nested ActivateStepFragment read and
     * replace the same list and loader. Each onCreateActions reloads them from IptvServiceLoader.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    public static IptvServiceLoader serviceDb;
    public static ErrorFragment messageDialog;
    /**
     * Holds the position in services that onSubGuidedActionClicked derives from a clicked child's
     * id and then passes to ActivateStepFragment.
     */
    public Long selectedIndex;


    @Override
    public int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    /**
     * Clicks on the three top-level options do nothing. The work happens in
     * onSubGuidedActionClicked, when an entry inside an option is chosen.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {

    }

    /**
     * Builds the header. With no active service (index -1) the default description is shown;
     * otherwise the description names the active service and adds details chosen by its type.
     */
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        this.serviceDb = new IptvServiceLoader(this.getActivity());
        this.services = this.serviceDb.getServices();

        int activeIndex = PrefsHelper.getActiveServiceIndex(this.getActivity());
        String desc = getString(R.string.setup_guidedstep_svcactivate_description);

        // Assumes the stored index is a valid position in the freshly loaded services list. A type
        // outside the five checked below keeps the default description.
        if(activeIndex > -1) {
            int mType = this.services.get(activeIndex).getServiceType();
            String mName = this.services.get(activeIndex).getServiceName();

            // XC shows the server URL and username on two lines, and 1004 shows the portal URL and
            // MAC address. Types 1006 and 1007 pair the playlist URL with the name again, while
            // 1001 shows only the playlist URL.
            if(mType == SVC_XC) {
                desc = getString(R.string.setup_guidedstep_svcactivate_desc_selected, mName, this.services.get(activeIndex).getXcServerUrl() + "\n" + this.services.get(activeIndex).getXcUsername());
            } else if(mType == SVC_M3U) {
                desc = getString(R.string.setup_guidedstep_svcactivate_desc_selected, mName, this.services.get(activeIndex).getMacPortalUrl() + "\n" + this.services.get(activeIndex).getMacAddress());
            } else if(mType == 1006) {
                desc = getString(R.string.setup_guidedstep_svcactivate_desc_selected, mName, this.services.get(activeIndex).getPlaylistUrl() + "\n" + this.services.get(activeIndex).getServiceName());
            } else if(mType == 1007) {
                desc = getString(R.string.setup_guidedstep_svcactivate_desc_selected, mName, this.services.get(activeIndex).getPlaylistUrl() + "\n" + this.services.get(activeIndex).getServiceName());
            } else if(mType == SVC_PLAYLIST) {
                desc = getString(R.string.setup_guidedstep_svcactivate_desc_selected, mName, this.services.get(activeIndex).getPlaylistUrl());
            }
        }

        return new GuidanceStylist.Guidance(
                this.getString(R.string.setup_guidedstep_svcactivate_title),
                desc,
                this.getString(R.string.setup_guidedstep_svcactivate_breadcrumb),
                this.getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp));
    }

    /**
     * Builds three expandable options, each with one child per stored service of a matching type.
     * Option 2 is added only when the allow_xc preference permits.
     */
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        this.serviceDb = new IptvServiceLoader(this.getActivity());
        this.services = this.serviceDb.getServices();

        /**
         *
         * If there is an option, add existing playlist config as choices
         *
         */
        ArrayList<GuidedAction> option1Services = new ArrayList<GuidedAction>();
        GuidedAction.Builder option1Act = new GuidedAction.Builder(this.getActivity());
        option1Act.id(1001L);
        option1Act.title(R.string.setup_guidedstep_svcactivate_option1);
        option1Act.editTitle("");
        option1Act.description(R.string.setup_guidedstep_svcactivate_option1desc);
        option1Act.subActions(option1Services);
        final GuidedAction option1 = option1Act.build();
        option1Services.clear();

        if (this.services.size() > 0) {
            for (int l = 0; l < this.services.size(); l++) {
                int mType = this.services.get(l).getServiceType();
                if (this.services.get(l).getServiceType() == SVC_PLAYLIST) {

                    GuidedAction.Builder mAction = new GuidedAction.Builder(this.getActivity());
                    // The child id is 1021 plus the service's position in services, not its
                    // position among the children. For example, a type-1001 service at position 3
                    // gets id 1024, which onSubGuidedActionClicked turns back into 3 by
                    // subtracting 1021.
                    mAction.id(1021 + (long) l);
                    mAction.title(this.services.get(l).getServiceName());
                    mAction.description(this.services.get(l).getPlaylistUrl());
                    // A positive check set id makes these children a radio set, so checking one
                    // unchecks the others in the same set.
                    mAction.checkSetId(1);
                    option1Services.add(mAction.build());
                }
            }
        }
        // Option 1 is added even when no service of type 1001 exists and it has no children.
        actions.add(option1);


        /**
         *
         * Option 2 with its XC services as choices
         *
         */
        ArrayList<GuidedAction> option2Services = new ArrayList<GuidedAction>();
        GuidedAction.Builder option2Act = new GuidedAction.Builder(this.getActivity());
        option2Act.id(1002L);
        option2Act.title(R.string.setup_guidedstep_svcactivate_option2);
        option2Act.editTitle("");
        option2Act.description(R.string.setup_guidedstep_svcactivate_option2desc);
        option2Act.subActions(option2Services);
        final GuidedAction option2 = option2Act.build();
        option2Services.clear();

        if (this.services.size() > 0) {
            for (int l = 0; l < this.services.size(); l++) {
                int mType = this.services.get(l).getServiceType();
                if (this.services.get(l).getServiceType() == SVC_XC) {
                    GuidedAction.Builder mAction = new GuidedAction.Builder(this.getActivity());
                    // XC children use offset 1022, so an XC service at position 0 gets id 1022 and
                    // maps back to 0 when 1022 is subtracted.
                    mAction.id(1022 + (long) l);
                    mAction.title(this.services.get(l).getServiceName());
                    mAction.description(this.services.get(l).getXcServerUrl() + "\n" + this.services.get(l).getXcUsername());
                    mAction.checkSetId(1);
                    option2Services.add(mAction.build());
                }
            }
        }

        Boolean showXstream = true;
        // Reads allow_xc with a default of true. If the preferences cannot be read, option 2 is
        // still shown.
        try {
            showXstream = PrefsHelper.getPreferences(this.getActivity()).getBoolean("allow_xc", true);
        } catch (Exception e) {
            e.printStackTrace();
            showXstream = true;
        }

        // Add option 2 only if allowed in the preferences
        if(showXstream) {
            actions.add(option2);
        }



        /**
         *
         * Option 3 with its services of type 1003 as choices
         *
         */
        ArrayList<GuidedAction> option3Services = new ArrayList<GuidedAction>();
        GuidedAction.Builder option3Act = new GuidedAction.Builder(this.getActivity());
        option3Act.id(1003L);
        option3Act.title(R.string.setup_guidedstep_svcactivate_option3);
        option3Act.editTitle("");
        option3Act.description(R.string.setup_guidedstep_svcactivate_option3desc);
        option3Act.subActions(option3Services);
        final GuidedAction option3 = option3Act.build();
        option3Services.clear();

        if (this.services.size() > 0) {
            for (int l = 0; l < this.services.size(); l++) {
                int mType = this.services.get(l).getServiceType();
                if (this.services.get(l).getServiceType() == 1003) {
                    GuidedAction.Builder mAction = new GuidedAction.Builder(this.getActivity());
                    // Type-1003 children use offset 1023 and show the playlist URL as their
                    // description.
                    mAction.id(1023 + (long) l);
                    mAction.title(this.services.get(l).getServiceName());
                    mAction.description(this.services.get(l).getPlaylistUrl());
                    mAction.checkSetId(1);
                    option3Services.add(mAction.build());
                }
            }
        }

        // Option 3 is added unconditionally, after option 2 when that one is shown.
        actions.add(option3);

    }

    /**
     * Acts only when the child becomes checked. The offset to subtract is chosen from the first
     * two letters of the child's title, not from the option it sits under. For example, a child
     * titled "XC Living" with id 1025 gives index 3. Both the index and the full title go to
     * ActivateStepFragment, which compares the title with the stored name before marking the
     * service active.
     */
    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        if (action.isChecked()) {
            String _desc = action.getTitle().toString();
            if(_desc.startsWith("PL")) {
                selectedIndex = action.getId() - 1021;
            } else if(_desc.startsWith("XC")) {
                selectedIndex = action.getId() - 1022;
            } else if(_desc.startsWith("LL")) {
                selectedIndex = action.getId() - 1023;
            } else if(_desc.startsWith("MA")) {
                selectedIndex = action.getId() - 1024;
            }

            ActivateStepFragment fragment = ActivateStepFragment.newInstance(selectedIndex.intValue(), _desc);
            GuidedStepSupportFragment.add(this.requireActivity().getSupportFragmentManager(), fragment);
        }
        // Returning false tells the Leanback fragment not to collapse the open sub-action list.
        return false;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The second step shows a checkbox per stored service plus three buttons. It reads the
     * arg.db.index and arg.svc.index arguments that newInstance sets.
     */
    public static class ActivateStepFragment extends GuidedStepSupportFragment {

        @Override
        public int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        /**
         * Runs for every button. It depends on serviceDb having been set, which this fragment's
         * onCreateActions does before any button can be pressed.
         */
        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            String mCaller = null;
            try {
                mCaller = PrefsHelper.getPreferences(this.getActivity()).getString("setup_from", null);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Read the selected service from the arguments
            final int db_index = this.getArguments().getInt("arg.db.index");
            String _name =  this.getArguments().getString("arg.svc.index");;

            services = serviceDb.getServices();
            int sz = getActions().size();
            // Each entry's value minus 90000 gives its position in services, the list that
            // onCreateActions saved without the "Deleted" entries. For example, 90004 maps to
            // services.get(4). An entry that fails to map throws, is logged, and leaves that
            // service unchanged.
            for(int j = 0; j < sz; j ++) {
                try {
                    if (getActions().get(j).isChecked()) {
                        // Checked entries are stored as active 1 and unchecked ones as 0, so
                        // unticking a box deactivates that service on the next save.
                        services.get((int) (getActions().get(j).getId() - 90000)).setActive(1);
                    } else {
                        services.get((int) (getActions().get(j).getId() - 90000)).setActive(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Writes the checkbox states before any branch runs, so they persist whichever button
            // was pressed.
            serviceDb.saveServices(services);

            /**
             *
             * Reload services after saving the activated ones
             *
             */
            services = serviceDb.getServices();

            // If adding services
            if (action.getId() == ACTION_ADD_NEW) {
                // Pops every back-stack entry above the first one (flag 0 keeps that first entry),
                // then adds a fresh PlaylistSetupFragment2. This needs at least one entry on the
                // back stack.
                final int stack = requireActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId();
                requireActivity().getSupportFragmentManager().popBackStack(stack, 0);

                PlaylistSetupFragment2 pFragment = new PlaylistSetupFragment2();
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), pFragment);

            } else if (action.getId() == ACTION_ACTIVATE) {
                // Counts services marked active after the reload; a count of zero stops the flow
                // with the error screen below.
                int _active = 0;
                if(services.size() > 0) {
                    for (int h = 0; h < services.size(); h++) {
                        // This call is made for every service, the Deleted entry included, with a
                        // null value under the service's name.
                        PrefsHelper.putServiceValue(getActivity(), services.get(h).getServiceName(), null);
                        if(services.get(h).isActive()) {
                            _active ++;
                        }

                        /**
                         *
                         * Skip the built-in "Deleted" service
                         *
                         */
                        if(services.get(h).getServiceType() != 0 || !services.get(h).getServiceName().equals("Deleted")) {
                            // Runs for every entry except one that is both type 0 and named
                            // "Deleted". A type-1001 entry named "Deleted" still gets the value 2.
                            services.get(h).setServiceEpgLastUpdate(2);
                        }
                    }

                    // Forcing EPG update to happen
                    final SharedPreferences syncPrefs = getActivity().getApplicationContext().getSharedPreferences(EpgSyncJobService.PREFERENCE_EPG_SYNC, Context.MODE_PRIVATE);
                    // Stores 200 under the sync timestamp key in the EPG sync preference file.
                    // apply() writes it in the background without blocking this click.
                    SharedPreferences.Editor editor = syncPrefs.edit();
                    editor.putLong(EpgSyncJobService.SYNC_TIMESTAMP_KEY, 200);
                    editor.apply();

                }

                // saving activated services, updating last update time
                serviceDb.saveServices(services);
                services = serviceDb.getServices();

                // The services were already saved with their EPG values before this check, so an
                // empty selection still keeps those changes. The error screen replaces the whole
                // content view and goes on the back stack, so Back returns to this step.
                if(_active <= 0) {
                    messageDialog = new ErrorFragment();
                    messageDialog.setMessage("You must select at least one Service to activate");
                    FragmentManager manager = this.requireActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(android.R.id.content, messageDialog, (String)null);
                    transaction.addToBackStack((String)null);
                    transaction.commit();
                    return;
                }

                action.setEnabled(false);
                action.setTitle("");
                action.setFocusable(false);

                // Applies the same disabling to whichever list action is currently selected, then
                // redraws that row with notifyActionChanged.
                int position = getSelectedActionPosition();
                GuidedAction action1 = (position >= 0) ? (GuidedAction) getActions().get(position) : null;
                action1.setEnabled(false);
                position = getSelectedActionPosition();
                action1 = (position >= 0) ? (GuidedAction) getActions().get(position) : null;
                action1.setFocusable(false);

                notifyActionChanged(getSelectedActionPosition());

                try {
                    // Only a selected row past the first is relabelled with the
                    // removing-old-channels text. Its redraw is posted to the UI thread, and any
                    // failure there is ignored.
                    final int t = getSelectedActionPosition();
                    if (t > 0) {
                        GuidedAction newAction = getActions().get(t);
                        newAction.setTitle(getString(R.string.removing_old_channels));
                        newAction.setDescription(getString(R.string.removing_old_channels_desc));
                        newAction.setFocusable(false);
                        newAction.setEnabled(false);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    notifyActionChanged(t);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }



                // Replaces the whole checkbox list with a single non-focusable status entry (id
                // -1), so the service list can no longer be changed on this screen.
                final GuidedAction.Builder builder = new GuidedAction.Builder(this.getContext());
                final ArrayList<GuidedAction> actions = new ArrayList<GuidedAction>(1);
                builder.id(-1L);
                builder.title(R.string.removing_old_channels);
                builder.description(R.string.removing_old_channels_desc);
                builder.multilineDescription(true);
                builder.focusable(false);
                GuidedAction newActions = builder.build();
                actions.add(newActions);

                setActions(actions);

                /**
                 *
                 * Cancel scheduled syncs and move to the next step
                 *
                 */
                try {
                    // Stops scheduled EPG sync jobs and running sync tasks before the channel step
                    // starts. A failure here is only logged, and the flow continues.
                    EpgSyncJobService.cancelScheduledSyncs(this.requireActivity());
                    AbstractEpgSyncJob.cancelSyncTasks();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Hands the chosen index and name to ChannelSetupFragment under
                    // arg.option.index and arg.svc.index. If that fails, an error screen replaces
                    // the content and the method returns.
                    ChannelSetupFragment channels = new ChannelSetupFragment();
                    ChannelSetupFragment fragment = new ChannelSetupFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("arg.option.index", db_index);
                    bundle.putString("arg.svc.index", _name);
                    fragment.setArguments(bundle);
                    GuidedStepSupportFragment.add(this.requireActivity().getSupportFragmentManager(), fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorFragment messageDialog = new ErrorFragment();
                    messageDialog.setMessage("Something went wrong! please try again");
                    FragmentManager manager = this.requireActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(android.R.id.content, messageDialog, (String)null);
                    transaction.addToBackStack((String)null);
                    transaction.commit();
                    return;
                }

                // No
            } else if (action.getId() == ACTION_YES) {
                // Pressing the button labelled with R.string.no, whose id is ACTION_YES, lands
                // here. It unwinds the back stack to its first entry and opens
                // PlaylistSetupFragment2, the same as Add New.
                final int stack = requireActivity().getSupportFragmentManager().getBackStackEntryAt(0).getId();
                requireActivity().getSupportFragmentManager().popBackStack(stack, 0);

                PlaylistSetupFragment2 pFragment = new PlaylistSetupFragment2();
                GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), pFragment);

            } else if (action.getId() == ACTION_NO) {

                // Cancel all background events
                EpgSyncJobService.cancelScheduledSyncs(this.requireActivity());
                AbstractEpgSyncJob.cancelSyncTasks();
            }
        }

        /**
         * Loads services and marks the service picked in the previous step active if the name at
         * arg.db.index still matches. It then builds one checkbox per service except the built-in
         * Deleted entry and saves that filtered list back.
         */
        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            serviceDb = new IptvServiceLoader(getActivity());
            services = serviceDb.getServices();
            ArrayList<IptvService> updatedServices = new ArrayList<IptvService>();

            // Read the selected service from the arguments
            final int db_index = this.getArguments().getInt("arg.db.index");
            String _name =  this.getArguments().getString("arg.svc.index");

            // services.get(db_index) runs before the size check, so db_index must be a valid
            // position. A name mismatch leaves that service's active flag unchanged.
            if(services.get(db_index).getServiceName().equals(_name)) {
                services.get(db_index).setActive(1);
            }

            if (services.size() > 0) {
                String mm3uUri = "";
                for(int h = 0; h < services.size(); h ++) {
                    String serviceName = "";
                    // Skip the built-in "Deleted" service
                    if(services.get(h).getServiceType() != 0 || !services.get(h).getServiceName().equals("Deleted")) {

                        // An order number of 0 is replaced by the 1-based loop position; for
                        // example, the third entry (h = 2) gets 3. This number appears in the
                        // prefix label and is saved with the list.
                        if(services.get(h).getServiceOrderNo() == 0) {
                            services.get(h).setServiceOrderNo(h + 1);
                        }

                        // With the channel prefix on, a service named Sports with order 3 is
                        // titled "Sports ( Prefix: 3 )".
                        if(services.get(h).useChannelPrefix()) {
                            serviceName = services.get(h).getServiceName() + " ( Prefix: " + services.get(h).getServiceOrderNo() + " )";
                        } else {
                            serviceName = services.get(h).getServiceName();
                        }



                        // The description depends on type: server URL plus username for XC, portal
                        // URL plus MAC for 1004, and the playlist URL for 1001, 1003, 1006 and
                        // 1007. A hidden service shows asterisks in place of the URL but still
                        // shows the username or MAC.
                        if(services.get(h).getServiceType() == SVC_XC) {
                            if (!services.get(h).isHidden()) {
                                mm3uUri = services.get(h).getXcServerUrl() + "\n" + services.get(h).getXcUsername();
                            } else {
                                mm3uUri = "***************\n" + services.get(h).getXcUsername();
                            }
                        } else if(services.get(h).getServiceType() == SVC_M3U) {
                            if (!services.get(h).isHidden()) {
                                mm3uUri = services.get(h).getMacPortalUrl() + "\n" + services.get(h).getMacAddress();
                            } else {
                                mm3uUri = "***************\n" + services.get(h).getMacAddress();
                            }
                        } else if(services.get(h).getServiceType() == SVC_PLAYLIST) {
                            if (!services.get(h).isHidden()) {
                                mm3uUri = services.get(h).getPlaylistUrl();
                            } else {
                                mm3uUri = "***************";
                            }
                        } else if(services.get(h).getServiceType() == 1003) {
                            if (!services.get(h).isHidden()) {
                                mm3uUri = services.get(h).getPlaylistUrl();
                            } else {
                                mm3uUri = "***************";
                            }
                        } else if(services.get(h).getServiceType() == 1006) {
                            if (!services.get(h).isHidden()) {
                                mm3uUri = services.get(h).getPlaylistUrl();
                            } else {
                                mm3uUri = "***************";
                            }
                        } else if(services.get(h).getServiceType() == 1007) {
                            if (!services.get(h).isHidden()) {
                                mm3uUri = services.get(h).getPlaylistUrl();
                            } else {
                                mm3uUri = "***************";
                            }
                        }


                        // updatedServices omits the skipped Deleted entry, so an entry's position
                        // here can be smaller than h.
                        updatedServices.add(services.get(h));

                        GuidedAction.Builder mAction = new GuidedAction.Builder(this.getActivity());
                        // 90000 + the entry's position in updatedServices, the list saved below,
                        // is turned back into a services position by subtracting 90000 in
                        // onGuidedActionClicked.
                        mAction.id(90000 + (long) (updatedServices.size() - 1));
                        mAction.title(serviceName);
                        mAction.description(mm3uUri);
                        // Check set id -1 makes these independent checkboxes, so several services
                        // can be active at once, unlike the radio set in the outer step.
                        mAction.checkSetId(-1);
                        // The box starts checked when the service is already active, or when it is
                        // the only stored service.
                        mAction.checked((services.get(h).isActive()) || services.size() == 1);
                        actions.add(mAction.build());
                    }
                }
                // Saves the filtered list together with the order numbers and the activation set
                // above.
                serviceDb.saveServices(updatedServices);
            }
        }

        /**
         * Builds three buttons whose ids drive onGuidedActionClicked: Activate (9), the
         * R.string.no button (101, ACTION_YES) and Add New (1011).
         */
        @Override
        public void onCreateButtonActions(List<GuidedAction> actions, Bundle savedInstanceState) {

            GuidedAction.Builder option1Act = new GuidedAction.Builder(this.getActivity());
            option1Act.id(ACTION_ACTIVATE);
            option1Act.title(R.string.activate);
            option1Act.editable(false);
            actions.add(option1Act.build());

            GuidedAction.Builder option2Act = new GuidedAction.Builder(this.getActivity());
            option2Act.id(ACTION_YES);
            option2Act.title(R.string.no);
            option2Act.editable(false);
            actions.add(option2Act.build());

            GuidedAction.Builder option3Act = new GuidedAction.Builder(this.getActivity());
            option3Act.id(ACTION_ADD_NEW);
            option3Act.title(R.string.add_new);
            option3Act.editable(false);
            actions.add(option3Act.build());

        }

        /**
         * Unlike the outer step, this header always shows the default description, whatever
         * service is active.
         */
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

            return new GuidanceStylist.Guidance(
                    this.getString(R.string.setup_guidedstep_svcactivate_title),
                    this.getString(R.string.setup_guidedstep_svcactivate_description),
                    this.getString(R.string.setup_guidedstep_svcactivate_breadcrumb),
                    this.getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * The arguments are read back under the same keys in onGuidedActionClicked and onCreateActions.
         */
        public static ActivateStepFragment newInstance(int dbIndex, String svcIndex) {
            ActivateStepFragment fragment = new ActivateStepFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("arg.db.index", dbIndex);
            bundle.putString("arg.svc.index", svcIndex);
            fragment.setArguments(bundle);

            return fragment;
        }

    }
}
