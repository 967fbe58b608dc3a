/*
 * Lets the user pick an IPTV service from a grouped guided-step list, edit up to four EPG source
 * slots for it, then fetch and check those sources before opening
 * ServiceActivateFragment.ActivateStepFragment. The outer fragment lists the stored services
 * grouped by service type. Clicking one opens EpgEditFragment with the service's list position and
 * title. EpgEditFragment changes only on-screen descriptions until continue is pressed; it then
 * checks the slots, writes them into the shared services list and saves it through the shared
 * IptvServiceLoader. EpgDownloadFragment then rereads the saved slots, downloads remote ones into
 * the cache on a worker thread, checks files with isValidXmltv and reports problems as toasts. The
 * three screens share the static database, services and messenger fields, and each reloads them
 * before use.
 */
package app.playlist;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;
import java.util.List;

import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;


import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.solrorio.tuner.activities.FilePickerActivity;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.PlaylistLoader;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import com.solrorio.tuner.util.IptvServiceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * First screen: one expandable group per service type 1001, 1002 and 1003, whose children are the
 * stored services of that type. Checking a child opens EpgEditFragment for that service. Type 1002
 * appears only when the allow_xc preference allows it.
 */
public class EpgSourceFragment extends GuidedStepSupportFragment {

    /**
     * These statics are reloaded by every screen in this file and read by the nested fragments.
     * Each screen therefore works on the list loaded by the most recent onCreateActions or
     * onCreate.
     */
    public static IptvServiceLoader database;
    /**
     * Shared error screen for every validation failure: its message is set, and it then replaces
     * android.R.id.content on the back stack, so back returns to the screen that raised it.
     */
    public static ErrorFragment messenger;
    /**
     * Supplies the cache directory; downloaded EPG sources go into its tempdata/xmltv subfolder.
     */
    public static final PlaylistCache storage = PlaylistCache.getInstance();
    /**
     * Replaced as a whole on every reload. EpgEditFragment edits entries of this list in place
     * before saveServices. EpgDownloadFragment reads the same positions after its own reload.
     */
    public static ArrayList<IptvService> services = new ArrayList<>();
    /**
     * Position in services of the service last checked in the list, recovered from the child's id.
     * Being a field, it keeps its value from one click to the next.
     */
    public Long offset;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    /**
     * Title, breadcrumb and description come from string resources. If fetching the icon throws,
     * the guidance is built with a null icon rather than failing the screen.
     */
    @Override
    public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.setup_guidedstep_epgmain_title);
        String breadcrumb = getString(R.string.setup_guidedstep_epgmain_breadcrumb);
        String description = getString(R.string.setup_guidedstep_epgmain_description);
        Drawable icon;
        try {
            icon = getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        } catch (Exception e) {
            e.printStackTrace();
            icon = null;
        }
        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public final void onCreateActions(List actions, Bundle savedInstanceState) {
        Context context = getActivity();
        Handler handler = new Handler();

        // Reads the service list again each time the actions are built, so the groups match what
        // the loader returns now; a fresh ErrorFragment also replaces the shared messenger.
        database = new IptvServiceLoader(context);
        services = database.getServices();
        messenger = new ErrorFragment();

        ArrayList<GuidedAction> group1Items = new ArrayList<>();
        // Group 1001: the builder receives group1Items before any child exists, and the loop below
        // appends the children to that same list object after build().
        GuidedAction.Builder radioGroupBuilder1 = new GuidedAction.Builder(getActivity());
        radioGroupBuilder1.id(1001L);
        radioGroupBuilder1.title(R.string.setup_guidedstep_epgmain_option1);
        radioGroupBuilder1.editTitle("");
        radioGroupBuilder1.description(R.string.setup_guidedstep_epgmain_option1desc);
        radioGroupBuilder1.subActions(group1Items);
        GuidedAction radioGroup1 = radioGroupBuilder1.build();
        group1Items.clear();
        // A child id is the service's position in the full list plus a base, so positions skipped
        // by the type filter leave gaps. onSubGuidedActionClicked subtracts the base to get the
        // position back.
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1001) {
                    GuidedAction.Builder acticonAction = new GuidedAction.Builder(getActivity());
                    // Example: a type 1001 service at position 4 gets id 1025, and a click
                    // subtracts 1021 to get 4 back.
                    acticonAction.id(i + 1021);
                    acticonAction.title(services.get(i).getServiceName());
                    acticonAction.description(services.get(i).getPlaylistUrl());
                    acticonAction.descriptionInputType(524288);
                    acticonAction.editInputType(524288);
                    acticonAction.descriptionEditInputType(524288);
                    // Every child of the three groups uses check set 1, which makes them radio
                    // items; onSubGuidedActionClicked acts only on a child that is checked.
                    acticonAction.checkSetId(1);
                    group1Items.add(acticonAction.build());
                }
            }
        }
        // Group 1001 is added even when it has no children.
        actions.add(radioGroup1);

        ArrayList<GuidedAction> group2Items = new ArrayList<>();
        GuidedAction.Builder radioGroupBuilder2 = new GuidedAction.Builder(getActivity());
        radioGroupBuilder2.id(1002L);
        radioGroupBuilder2.title(R.string.setup_guidedstep_epgmain_option2);
        radioGroupBuilder2.editTitle("");
        radioGroupBuilder2.description(R.string.setup_guidedstep_epgmain_option2desc);
        radioGroupBuilder2.descriptionInputType(524288);
        radioGroupBuilder2.editInputType(524288);
        radioGroupBuilder2.descriptionEditInputType(524288);
        radioGroupBuilder2.subActions(group2Items);
        GuidedAction radioGroup2 = radioGroupBuilder2.build();
        group2Items.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1002) {
                    GuidedAction.Builder acticonAction = new GuidedAction.Builder(getActivity());
                    acticonAction.id(i + 1022);
                    acticonAction.title(services.get(i).getServiceName());
                    // The server URL and the username are shown on two lines, joined by a newline.
                    acticonAction.description(services.get(i).getXcServerUrl() + "\n" + services.get(i).getXcUsername());
                    acticonAction.descriptionInputType(524288);
                    acticonAction.editInputType(524288);
                    acticonAction.descriptionEditInputType(524288);
                    acticonAction.checkSetId(1);
                    group2Items.add(acticonAction.build());
                }
            }
        }

        // The default is true, so group 1002 shows when the allow_xc preference is missing or
        // reading it throws; only a stored false hides it.
        boolean allowXC = true;
        try {
            allowXC = PrefsHelper.getPreferences(getActivity()).getBoolean("allow_xc", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (allowXC) {
            actions.add(radioGroup2);
        }

        ArrayList<GuidedAction> group3Items = new ArrayList<>();
        GuidedAction.Builder radioGroupBuilder3 = new GuidedAction.Builder(getActivity());
        radioGroupBuilder3.id(1003L);
        radioGroupBuilder3.title(R.string.setup_guidedstep_epgmain_option3);
        radioGroupBuilder3.editTitle("");
        radioGroupBuilder3.description(R.string.setup_guidedstep_epgmain_option3desc);
        radioGroupBuilder3.descriptionInputType(524288);
        radioGroupBuilder3.editInputType(524288);
        radioGroupBuilder3.descriptionEditInputType(524288);
        radioGroupBuilder3.subActions(group3Items);
        GuidedAction radioGroup3 = radioGroupBuilder3.build();
        group3Items.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                // Group 1003 children use base 1023 and show the playlist URL like group 1001.
                if (services.get(i).getServiceType() == 1003) {
                    GuidedAction.Builder acticonAction = new GuidedAction.Builder(getActivity());
                    acticonAction.id(i + 1023);
                    acticonAction.title(services.get(i).getServiceName());
                    acticonAction.description(services.get(i).getPlaylistUrl());
                    acticonAction.descriptionInputType(524288);
                    acticonAction.editInputType(524288);
                    acticonAction.descriptionEditInputType(524288);
                    acticonAction.checkSetId(1);
                    group3Items.add(acticonAction.build());
                }
            }
        }
        // List order is group 1001, then 1002 when allowed, then 1003.
        actions.add(radioGroup3);
    }

    /**
     * Only a checked child with a title opens the editor. The title, which is the service name,
     * chooses the id base and is passed on as the name argument.
     */
    @Override
    public final boolean onSubGuidedActionClicked(GuidedAction action) {
        if (action.isChecked()) {
            if (action.getTitle() != null) {
                String actionTitle = action.getTitle().toString();
                // action ids are the service position plus a base id per service type
                if (actionTitle.startsWith("PL")) {
                    // Example: an XC child built at position 3 has id 1025 and yields offset 3. A
                    // title that starts with none of these prefixes leaves offset as it was before
                    // the click.
                    offset = action.getId() - 1021;
                } else if (actionTitle.startsWith("XC")) {
                    offset = action.getId() - 1022;
                } else if (actionTitle.startsWith("LL")) {
                    offset = action.getId() - 1023;
                } else if (actionTitle.startsWith("HD")) {
                    offset = action.getId() - 1026;
                } else if (actionTitle.startsWith("JL")) {
                    offset = action.getId() - 1027;
                }
                // Any exception while building or adding the editor is dropped, and the list stays
                // on screen.
                try {
                    EpgEditFragment epgEditFragment = EpgEditFragment.newInstance(offset.intValue(), actionTitle);
                    GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), epgEditFragment);
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Editor for the EPG slots of one service. Parent actions 211 to 214 hold the current URL of
     * slots 1 to 4 in their descriptions. Each parent has sub-actions to type a URL (301 to 304),
     * pick a local file (401 to 404) or clear the slot (501 to 504); the last digit of every id is
     * the slot number. Nothing is stored until continue (id 0) passes validation.
     */
    public static class EpgEditFragment extends GuidedStepSupportFragment {

        /**
         * Position in services whose slots are edited. It stays 0 when a name lookup finds no
         * match.
         */
        public int serviceIndex = 0;

        /**
         * A negative index makes onCreateActions look the service up by name. The name is stored
         * under the arg.svc.index key, which holds a string, not an index.
         */
        public static EpgEditFragment newInstance(int index, String serviceID) {

            EpgEditFragment fragment = new EpgEditFragment();
            Bundle args = new Bundle();
            args.putInt("arg.db.index", index);
            args.putString("arg.svc.index", serviceID);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setup_guidedstep_epgmain_title);
            String breadcrumb = getString(R.string.setup_guidedstep_epgmain_breadcrumb);
            String description = getString(R.string.setup_guidedstep_epgmain_description);
            try {
                getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        @Override
        public final void onCreateActions(List actions, Bundle savedInstanceState) {
            Context context = getActivity();
            Handler handler = new Handler();

            // Reloads shared state the same way the outer list does, so serviceIndex refers to the
            // freshly loaded list.
            database = new IptvServiceLoader(context);
            services = database.getServices();
            messenger = new ErrorFragment();

            // A non-negative index is used as is. Otherwise the first service whose name equals
            // the passed name wins, with position 0 as the fallback, including when the list is
            // empty.
            if (getArguments().getInt("arg.db.index") > -1){
                serviceIndex = getArguments().getInt("arg.db.index");
                String serviceName = getArguments().getString("arg.svc.index");
            } else {
                if (services.size() > 0) {
                    String serviceName = getArguments().getString("arg.svc.index");
                    for (int i = 0; i < services.size(); i++){
                        if (services.get(i).getServiceName().equals(serviceName)){
                            serviceIndex = i;
                            break;
                        }
                    }
                } else {
                    serviceIndex = 0;
                }
            }

            // Slot 1 shows the stored URL, or a row of asterisks for a hidden service; the
            // continue handler swaps that mask back for the stored URL.
            String serviceEPG1Title = getString(R.string.add_edit_epg_url, 1);
            String serviceEPG1url = services.get(serviceIndex).getEPG1();

            if (services.get(serviceIndex).isHidden()){
                serviceEPG1url = "***************";
            }

            ArrayList<GuidedAction> epgGrpItems = new ArrayList<>();
            GuidedAction.Builder add_epg_item = new GuidedAction.Builder(getActivity());
            add_epg_item.id(211L);
            add_epg_item.title(serviceEPG1Title);
            add_epg_item.description(serviceEPG1url);
            add_epg_item.descriptionInputType(524288);
            add_epg_item.editInputType(524288);
            add_epg_item.descriptionEditInputType(524288);
            // Slot 1's description can be edited directly only while the service is unlocked; the
            // other slots do not set this.
            add_epg_item.descriptionEditable(!services.get(serviceIndex).isLocked());
            add_epg_item.subActions(epgGrpItems);
            GuidedAction epgGrpItem = add_epg_item.build();
            epgGrpItems.clear();

            if ((services.get(serviceIndex).getEPG1() != null && services.get(serviceIndex).getEPG1().startsWith("http")) && !services.get(serviceIndex).isLocked()) {
                serviceEPG1url = services.get(serviceIndex).getEPG1();
            } else {
                serviceEPG1url = "http://";
            }
            GuidedAction.Builder add_textpm3u_item = new GuidedAction.Builder(getActivity());
            add_textpm3u_item.id(301L);
            add_textpm3u_item.title("Type EPG URL");
            add_textpm3u_item.descriptionEditable(true);
            add_textpm3u_item.descriptionInputType(524288);
            add_textpm3u_item.editInputType(524288);
            add_textpm3u_item.descriptionEditInputType(524288);
            add_textpm3u_item.description(serviceEPG1url);
            epgGrpItems.add(add_textpm3u_item.build());
            getActivity();
            GuidedAction.Builder selectFileItem1Builder = new GuidedAction.Builder(getActivity());
            selectFileItem1Builder.id(401L);
            selectFileItem1Builder.title("Select Local File");
            selectFileItem1Builder.description("");
            selectFileItem1Builder.inputType(524288);
            selectFileItem1Builder.descriptionInputType(524288);
            selectFileItem1Builder.descriptionEditInputType(524288);
            GuidedAction selectFileItem1 = selectFileItem1Builder.build();
            epgGrpItems.add(selectFileItem1);
            getActivity();
            GuidedAction.Builder deleteItem1Builder = new GuidedAction.Builder(getActivity());
            deleteItem1Builder.id(501L);
            deleteItem1Builder.title("Delete");
            deleteItem1Builder.description("");
            deleteItem1Builder.inputType(524288);
            deleteItem1Builder.descriptionInputType(524288);
            deleteItem1Builder.descriptionEditInputType(524288);
            GuidedAction deleteItem1 = deleteItem1Builder.build();
            epgGrpItems.add(deleteItem1);

            // Slots 2 to 4 follow slot 1's layout without masking or the lock check. The stored
            // URL is shown as is, and the type-URL child is prefilled only with an http URL.
            ArrayList<GuidedAction> epgGrpItems2 = new ArrayList<>();
            getActivity();
            String serviceEPG2Title = getString(R.string.add_edit_epg_url, 2);
            String serviceEPG2url = services.get(serviceIndex).getEPG2();
            GuidedAction.Builder epgGrpItem2Builder = new GuidedAction.Builder(getActivity());
            epgGrpItem2Builder.id(212L);
            epgGrpItem2Builder.title(serviceEPG2Title);
            epgGrpItem2Builder.description(serviceEPG2url);
            epgGrpItem2Builder.inputType(524288);
            epgGrpItem2Builder.descriptionInputType(524288);
            epgGrpItem2Builder.descriptionEditInputType(524288);
            epgGrpItem2Builder.subActions(epgGrpItems2);
            GuidedAction epgGrpItem2 = epgGrpItem2Builder.build();
            epgGrpItems2.clear();

            if ((services.get(serviceIndex).getEPG2() != null && services.get(serviceIndex).getEPG2().startsWith("http"))) {
                serviceEPG2url = services.get(serviceIndex).getEPG2();
            } else {
                serviceEPG2url = "http://";
            }

            GuidedAction.Builder add_textpm3u_item2 = new GuidedAction.Builder(getActivity());
            add_textpm3u_item2.id(302L);
            add_textpm3u_item2.title("Type EPG URL");
            add_textpm3u_item2.descriptionEditable(true);
            add_textpm3u_item2.descriptionInputType(524288);
            add_textpm3u_item2.editInputType(524288);
            add_textpm3u_item2.descriptionEditInputType(524288);
            add_textpm3u_item2.description(serviceEPG2url);
            epgGrpItems2.add(add_textpm3u_item2.build());
            getActivity();
            GuidedAction.Builder selectFileItem2Builder = new GuidedAction.Builder(getActivity());
            selectFileItem2Builder.id(402L);
            selectFileItem2Builder.title("Select Local File");
            selectFileItem2Builder.description("");
            selectFileItem2Builder.inputType(524288);
            selectFileItem2Builder.descriptionInputType(524288);
            selectFileItem2Builder.descriptionEditInputType(524288);
            GuidedAction selectFileItem2 = selectFileItem2Builder.build();
            epgGrpItems2.add(selectFileItem2);
            getActivity();
            GuidedAction.Builder deleteItem2Builder = new GuidedAction.Builder(getActivity());
            deleteItem2Builder.id(502L);
            deleteItem2Builder.title("Delete");
            deleteItem2Builder.description("");
            deleteItem2Builder.inputType(524288);
            deleteItem2Builder.descriptionInputType(524288);
            deleteItem2Builder.descriptionEditInputType(524288);
            GuidedAction deleteItem2 = deleteItem2Builder.build();
            epgGrpItems2.add(deleteItem2);

            ArrayList<GuidedAction> epgGrpItems3 = new ArrayList<>();
            getActivity();
            String serviceEPG3Title = getString(R.string.add_edit_epg_url, 3);
            String serviceEPG3url = services.get(serviceIndex).getEPG3();
            GuidedAction.Builder epgGrpItem3Builder = new GuidedAction.Builder(getActivity());
            epgGrpItem3Builder.id(213L);
            epgGrpItem3Builder.title(serviceEPG3Title);
            epgGrpItem3Builder.description(serviceEPG3url);
            epgGrpItem3Builder.inputType(524288);
            epgGrpItem3Builder.descriptionInputType(524288);
            epgGrpItem3Builder.descriptionEditInputType(524288);
            epgGrpItem3Builder.subActions(epgGrpItems3);
            GuidedAction epgGrpItem3 = epgGrpItem3Builder.build();
            epgGrpItems3.clear();

            if ((services.get(serviceIndex).getEPG3() != null && services.get(serviceIndex).getEPG3().startsWith("http"))) {
                serviceEPG3url = services.get(serviceIndex).getEPG3();
            } else {
                serviceEPG3url = "http://";
            }

            GuidedAction.Builder add_textpm3u_item3 = new GuidedAction.Builder(getActivity());
            add_textpm3u_item3.id(303L);
            add_textpm3u_item3.title("Type EPG URL");
            add_textpm3u_item3.descriptionEditable(true);
            add_textpm3u_item3.description(serviceEPG3url);
            add_textpm3u_item3.descriptionInputType(524288);
            add_textpm3u_item3.editInputType(524288);
            add_textpm3u_item3.descriptionEditInputType(524288);
            epgGrpItems3.add(add_textpm3u_item3.build());
            getActivity();
            GuidedAction.Builder selectFileItem3Builder = new GuidedAction.Builder(getActivity());
            selectFileItem3Builder.id(403L);
            selectFileItem3Builder.title("Select Local File");
            selectFileItem3Builder.description("");
            selectFileItem3Builder.inputType(524288);
            selectFileItem3Builder.descriptionInputType(524288);
            selectFileItem3Builder.descriptionEditInputType(524288);
            GuidedAction selectFileItem3 = selectFileItem3Builder.build();
            epgGrpItems3.add(selectFileItem3);
            getActivity();
            GuidedAction.Builder deleteItem3Builder = new GuidedAction.Builder(getActivity());
            deleteItem3Builder.id(503L);
            deleteItem3Builder.title("Delete");
            deleteItem3Builder.description("");
            deleteItem3Builder.inputType(524288);
            deleteItem3Builder.descriptionInputType(524288);
            deleteItem3Builder.descriptionEditInputType(524288);
            GuidedAction deleteItem3 = deleteItem3Builder.build();
            epgGrpItems3.add(deleteItem3);

            ArrayList<GuidedAction> epgGrpItems4 = new ArrayList<>();
            getActivity();
            String serviceEPG4Title = getString(R.string.add_edit_epg_url, 4);
            String serviceEPG4url = services.get(serviceIndex).getEPG4();
            GuidedAction.Builder epgGrpItem4Builder = new GuidedAction.Builder(getActivity());
            epgGrpItem4Builder.id(214L);
            epgGrpItem4Builder.title(serviceEPG4Title);
            epgGrpItem4Builder.description(serviceEPG4url);
            epgGrpItem4Builder.inputType(524288);
            epgGrpItem4Builder.descriptionInputType(524288);
            epgGrpItem4Builder.descriptionEditInputType(524288);
            epgGrpItem4Builder.subActions(epgGrpItems4);
            GuidedAction epgGrpItem4 = epgGrpItem4Builder.build();
            epgGrpItems4.clear();

            if ((services.get(serviceIndex).getEPG4() != null && services.get(serviceIndex).getEPG4().startsWith("http"))) {
                serviceEPG4url = services.get(serviceIndex).getEPG4();
            } else {
                serviceEPG4url = "http://";
            }

            GuidedAction.Builder add_textpm3u_item4 = new GuidedAction.Builder(getActivity());
            add_textpm3u_item4.id(304L);
            add_textpm3u_item4.title("Type EPG URL");
            add_textpm3u_item4.descriptionEditable(true);
            add_textpm3u_item4.description(serviceEPG4url);
            add_textpm3u_item4.descriptionInputType(524288);
            add_textpm3u_item4.editInputType(524288);
            add_textpm3u_item4.descriptionEditInputType(524288);
            epgGrpItems4.add(add_textpm3u_item4.build());
            getActivity();
            GuidedAction.Builder selectFileItem4Builder = new GuidedAction.Builder(getActivity());
            selectFileItem4Builder.id(404L);
            selectFileItem4Builder.title("Select Local File");
            selectFileItem4Builder.description("");
            selectFileItem4Builder.inputType(524288);
            selectFileItem4Builder.descriptionInputType(524288);
            selectFileItem4Builder.descriptionEditInputType(524288);
            GuidedAction selectFileItem4 = selectFileItem4Builder.build();
            epgGrpItems4.add(selectFileItem4);
            getActivity();
            GuidedAction.Builder deleteItem4Builder = new GuidedAction.Builder(getActivity());
            deleteItem4Builder.id(504L);
            deleteItem4Builder.title("Delete");
            deleteItem4Builder.description("");
            GuidedAction deleteItem4 = deleteItem4Builder.build();
            epgGrpItems4.add(deleteItem4);

            // Parents are added in slot order 1 to 4; the handlers still locate them with
            // findActionById and findActionPositionById rather than by position.
            actions.add(epgGrpItem);
            actions.add(epgGrpItem2);
            actions.add(epgGrpItem3);
            actions.add(epgGrpItem4);
        }

        /**
         * Routes a sub-action by id. A file child launches the picker. A type child with unusable
         * text opens the error screen. Otherwise its text, or an empty string for delete, is
         * copied into the matching parent. Nothing is saved here, and every path returns false.
         */
        @Override
        public final boolean onSubGuidedActionClicked(GuidedAction action) {
            // Read up front because type children carry the typed text in their description.
            String url = action.getDescription().toString();

            if (action.getId() == 401 ||
                    action.getId() == 402 ||
                    action.getId() == 403 ||
                    action.getId() == 404) {

                // The request code is the action id, 401 to 404, which onActivityResult maps back
                // to parent 211 to 214.
                Intent fileIntent = new Intent(getActivity(), FilePickerActivity.class);
                fileIntent.putExtra("*", "*");
                startActivityForResult(fileIntent, (int) action.getId());
            } else {
                // Typed text is rejected only when it is non-empty, fails Patterns.WEB_URL and
                // does not start with http. Example: "epg guide" contains a space, fails the
                // pattern and is rejected. Text beginning with http passes here and is checked
                // again on continue. Empty text passes and clears the slot.
                if ((action.getId() == 301 || action.getId() == 302 || action.getId() == 303 || action.getId() == 304)
                        && !TextUtils.isEmpty(action.getDescription()) && !Patterns.WEB_URL.matcher(action.getDescription()).matches() && !action.getDescription().toString().startsWith("http")) {

                    // The slot is left unchanged, and back returns from the error screen to this
                    // editor.
                    messenger.setMessage(getString(R.string.playlist_invalid_url, action.getDescription()));

                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return false;
                }
            }

            // Type children 301 to 304 copy their text into parents 211 to 214. Delete children
            // 501 to 504 set the parent to an empty string, which the continue handler turns into
            // a null slot.
            if (action.getId() == 301) {
                findActionById(211L).setDescription(url);
                notifyActionChanged(findActionPositionById(211L));
            } else if (action.getId() == 302) {
                findActionById(212L).setDescription(url);
                notifyActionChanged(findActionPositionById(212L));
            } else if (action.getId() == 303) {
                findActionById(213L).setDescription(url);
                notifyActionChanged(findActionPositionById(213L));
            } else if (action.getId() == 304) {
                findActionById(214L).setDescription(url);
                notifyActionChanged(findActionPositionById(214L));
            } else if (action.getId() == 501) {
                findActionById(211L).setDescription("");
                notifyActionChanged(findActionPositionById(211L));
            } else if (action.getId() == 502) {
                findActionById(212L).setDescription("");
                notifyActionChanged(findActionPositionById(212L));
            } else if (action.getId() == 503) {
                findActionById(213L).setDescription("");
                notifyActionChanged(findActionPositionById(213L));
            } else if (action.getId() == 504) {
                findActionById(214L).setDescription("");
                notifyActionChanged(findActionPositionById(214L));
            }
            return false;
        }

        /**
         * Returns -2 for every edited action and checks nothing; typed URLs are checked in
         * onSubGuidedActionClicked and again on continue.
         */
        @Override
        public final long onGuidedActionEditedAndProceed(GuidedAction action) {
            return -2L;
        }

        @Override
        public final void onGuidedActionFocused(GuidedAction action) {
        }

        @Override
        public final void onGuidedActionClicked(GuidedAction action) {
            // Id 0 is the continue button built in onCreateButtonActions and saves the slots. Id 1
            // pops the back stack.
            if (action.getId() == 0) {
                // Each slot's value comes from its parent's description, which holds whatever was
                // typed, picked or deleted since the screen was built.
                GuidedAction EPG1 = findActionById(211L);
                CharSequence EPG1url = EPG1.getDescription();
                // a masked URL stands for the stored one
                if (EPG1url != null && !TextUtils.isEmpty(EPG1url) && EPG1url.toString().startsWith("**********")) {
                    // Example: the fifteen-asterisk mask starts with the ten asterisks checked
                    // above, so slot 1 is read from the stored EPG1 instead. A URL typed over the
                    // mask is used as typed.
                    if (serviceIndex >= 0) {
                        if (services.get(serviceIndex) != null) {
                            EPG1url = services.get(serviceIndex).getEPG1();
                        }
                    }
                }
                GuidedAction EPG2 = findActionById(212L);
                CharSequence EPG2url = EPG2.getDescription();
                GuidedAction EPG3 = findActionById(213L);
                CharSequence EPG3url = EPG3.getDescription();
                GuidedAction EPG4 = findActionById(214L);
                CharSequence EPG4url = EPG4.getDescription();

                // Validation runs in two passes and stops at the first failure. The first pass
                // catches any non-empty slot, in order 1 to 4, that starts with neither http nor
                // file. The second pass catches any slot starting with http that Patterns.WEB_URL
                // does not match. Example: slot 1 holds a malformed http URL and slot 2 holds ftp
                // text; slot 2 is reported, because the first pass runs before the second.
                if (EPG1url != null && !TextUtils.isEmpty(EPG1url) && !EPG1url.toString().startsWith("http") && !EPG1url.toString().startsWith("file")) {
                    // The slot keeps the checked value and the shared error screen shows it.
                    // Nothing is saved, and the editor stays on the back stack below the error.
                    EPG1.setDescription(EPG1url);
                    messenger.setMessage(getString(R.string.playlist_invalid_url, EPG1url.toString()));
                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if (EPG2url != null && !TextUtils.isEmpty(EPG2url) && !EPG2url.toString().startsWith("http") && !EPG2url.toString().startsWith("file")) {
                    EPG2.setDescription(EPG2url);
                    messenger.setMessage(getString(R.string.playlist_invalid_url, EPG2url.toString()));
                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if (EPG3url != null && !TextUtils.isEmpty(EPG3url) && !EPG3url.toString().startsWith("http") && !EPG3url.toString().startsWith("file")) {
                    EPG3.setDescription(EPG3url);
                    messenger.setMessage(getString(R.string.playlist_invalid_url, EPG3url.toString()));
                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if (EPG4url != null && !TextUtils.isEmpty(EPG4url) && !EPG4url.toString().startsWith("http") && !EPG4url.toString().startsWith("file")) {
                    EPG4.setDescription(EPG4url);
                    messenger.setMessage(getString(R.string.playlist_invalid_url, EPG4url.toString()));
                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if (EPG1url != null && !TextUtils.isEmpty(EPG1url) && !Patterns.WEB_URL.matcher(EPG1url).matches() && EPG1url.toString().startsWith("http")) {
                    EPG1.setDescription(EPG1url);
                    messenger.setMessage(getString(R.string.playlist_invalid_url, EPG1url.toString()));
                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if (EPG2url != null && !TextUtils.isEmpty(EPG2url) && !Patterns.WEB_URL.matcher(EPG2url).matches() && EPG2url.toString().startsWith("http")) {
                    EPG2.setDescription(EPG2url);
                    messenger.setMessage(getString(R.string.playlist_invalid_url, EPG2url.toString()));
                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if (EPG3url != null && !TextUtils.isEmpty(EPG3url) && !Patterns.WEB_URL.matcher(EPG3url).matches() && EPG3url.toString().startsWith("http")) {
                    EPG3.setDescription(EPG3url);
                    messenger.setMessage(getString(R.string.playlist_invalid_url, EPG3url.toString()));
                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                else if (EPG4url != null && !TextUtils.isEmpty(EPG4url) && !Patterns.WEB_URL.matcher(EPG4url).matches() && EPG4url.toString().startsWith("http")) {
                    EPG4.setDescription(EPG4url);
                    messenger.setMessage(getString(R.string.playlist_invalid_url, EPG4url.toString()));
                    FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(android.R.id.content, messenger, null);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    // Each slot is stored when it is non-empty and differs from the stored value,
                    // or the stored value is null. An empty slot stores null, and an unchanged
                    // slot is left alone. Example: a stored EPG2 with an emptied slot becomes
                    // null; a slot still holding the stored URL writes nothing.
                    if ((services.get(serviceIndex).getEPG1() != null && !TextUtils.isEmpty(EPG1url) && !services.get(serviceIndex).getEPG1().equals(EPG1url.toString()))
                            || (services.get(serviceIndex).getEPG1() == null && !TextUtils.isEmpty(EPG1url))) {
                        services.get(serviceIndex).setEPG1(EPG1url.toString());
                    } else if (TextUtils.isEmpty(EPG1url)){
                        services.get(serviceIndex).setEPG1(null);
                    }

                    if ((services.get(serviceIndex).getEPG2() != null && !TextUtils.isEmpty(EPG2url) && !services.get(serviceIndex).getEPG2().equals(EPG2url.toString()))
                            || (services.get(serviceIndex).getEPG2() == null && !TextUtils.isEmpty(EPG2url))) {
                        services.get(serviceIndex).setEPG2(EPG2url.toString());
                    } else if (TextUtils.isEmpty(EPG2url)){
                        services.get(serviceIndex).setEPG2(null);
                    }

                    if ((services.get(serviceIndex).getEPG3() != null && !TextUtils.isEmpty(EPG3url) && !services.get(serviceIndex).getEPG3().equals(EPG3url.toString()))
                            || (services.get(serviceIndex).getEPG3() == null && !TextUtils.isEmpty(EPG3url))) {
                        services.get(serviceIndex).setEPG3(EPG3url.toString());
                    } else if (TextUtils.isEmpty(EPG3url)){
                        services.get(serviceIndex).setEPG3(null);
                    }

                    if ((services.get(serviceIndex).getEPG4() != null && !TextUtils.isEmpty(EPG4url) && !services.get(serviceIndex).getEPG4().equals(EPG4url.toString()))
                            || (services.get(serviceIndex).getEPG4() == null && !TextUtils.isEmpty(EPG4url))) {
                        services.get(serviceIndex).setEPG4(EPG4url.toString());
                    } else if (TextUtils.isEmpty(EPG4url)){
                        services.get(serviceIndex).setEPG4(null);
                    }

                    // saveServices receives the whole shared list, not just the edited service.
                    database.saveServices(services);

                    String serviceName = services.get(serviceIndex).getServiceName();
                    // With all four slots null there is nothing to fetch, so activation opens
                    // directly and the download screen is skipped.
                    if (services.get(serviceIndex).getEPG1() == null && services.get(serviceIndex).getEPG2() == null
                            && services.get(serviceIndex).getEPG3() == null && services.get(serviceIndex).getEPG4() == null) {
                        ServiceActivateFragment.ActivateStepFragment errorDialogFragment = ServiceActivateFragment.ActivateStepFragment.newInstance(serviceIndex, serviceName);
                        GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), errorDialogFragment);
                        return;
                    }
                    // The download screen gets the same position and name. It reloads services in
                    // its onCreate, so it reads the list just saved.
                    EpgDownloadFragment epgDownloadFragment = new EpgDownloadFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("arg.db.index", serviceIndex);
                    bundle.putString("arg.svc.index", serviceName);
                    epgDownloadFragment.setArguments(bundle);
                    GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), epgDownloadFragment);
                }
            } else if (action.getId() == 1) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        }

        /**
         * Request codes 401 to 404 fill parents 211 to 214 with a file URI for the picked path. A
         * cancelled pick or missing data leaves the slot unchanged, and the new value is stored
         * only on continue.
         */
        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            if ((requestCode == 401) && (resultCode == Activity.RESULT_OK)) {
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                File destFile = new File(uri.getPath());
                getActions().get(findActionPositionById(211L)).setDescription(destFile.toURI().toString());
                notifyActionChanged(findActionPositionById(211L));

            } else if ((requestCode == 402) && (resultCode == Activity.RESULT_OK)) {
                if (data == null) {
                    return;
                }

                Uri uri = data.getData();
                File destFile = new File(uri.getPath());
                getActions().get(findActionPositionById(212L)).setDescription(destFile.toURI().toString());
                notifyActionChanged(findActionPositionById(212L));

            } else if ((requestCode == 403) && (resultCode == Activity.RESULT_OK)) {
                if (data == null) {
                    return;
                }

                Uri uri = data.getData();
                File destFile = new File(uri.getPath());
                getActions().get(findActionPositionById(213L)).setDescription(destFile.toURI().toString());
                notifyActionChanged(findActionPositionById(213L));

            } else if ((requestCode == 404) && (resultCode == Activity.RESULT_OK)) {
                if (data == null) {
                    return;
                }

                Uri uri = data.getData();
                File destFile = new File(uri.getPath());
                getActions().get(findActionPositionById(214L)).setDescription(destFile.toURI().toString());
                notifyActionChanged(findActionPositionById(214L));
            }
        }

        /**
         * Builds the continue action with id 0, which onGuidedActionClicked treats as save.
         * ScreenHelpers.addAction is handed the builder, the id and the list.
         */
        @Override
        public final void onCreateButtonActions(List actions, Bundle savedInstanceState) {
            GuidedAction.Builder continueBuilder2 = new GuidedAction.Builder(getContext());
            continueBuilder2.id(0L);
            continueBuilder2.enabled(true);
            continueBuilder2.title(getString(R.string.continue_txt));
            android.support.v4.media.session.ScreenHelpers.addAction(continueBuilder2, 0L, actions);
        }
    }

    /**
     * Progress screen for one service. It checks the saved EPG slots in the background, then opens
     * activation. When a download fails, it pops itself and shows a toast instead.
     */
    public static class EpgDownloadFragment extends GuidedStepSupportFragment {
        public static final int defaultIndex = 0;
        /**
         * A new ToastHelper is created for each message, always on the UI thread.
         */
        public ToastHelper messageDialog;

        /**
         * Reloads the shared list so the slots the editor just saved are the ones read.
         * AndroidNetworking is initialized here, before onStart starts a download.
         */
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            database = new IptvServiceLoader(getActivity());
            services = database.getServices();
            messenger = new ErrorFragment();
            AndroidNetworking.initialize(requireActivity());
        }

        @Override
        public final GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            String title = getString(R.string.setup_guidedstep_playlistmain_title);
            String breadcrumb = getString(R.string.setup_guidedstep_plvalidation_breadcrumb);
            String description = getString(R.string.just_a_second);

            return new GuidanceStylist.Guidance(title, description, breadcrumb, null);
        }

        /**
         * Each onStart collects the usable slots and starts a new worker thread; urls keeps slot
         * order 1 to 4.
         */
        @Override
        public final void onStart() {
            super.onStart();
            View view = getView();

            try {
                TextView description = view.findViewById(R.id.guidance_description);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final ArrayList<String> urls = new ArrayList<>();
            // index and serviceName come from the editor's bundle, and index is read as a position
            // in the reloaded list.
            final int index = getArguments().getInt("arg.db.index");
            final String serviceName = getArguments().getString("arg.svc.index");

            // A slot is queued only when it is non-null and starts with http, file or ftp; any
            // other slot is skipped without a message.
            if ((services.get(index).getEPG1() != null) && (services.get(index).getEPG1().startsWith("http")
                    || services.get(index).getEPG1().startsWith("file") || services.get(index).getEPG1().startsWith("ftp"))) {
                urls.add(services.get(index).getEPG1());
            }
            if ((services.get(index).getEPG2() != null) && (services.get(index).getEPG2().startsWith("http")
                    || services.get(index).getEPG2().startsWith("file") || services.get(index).getEPG2().startsWith("ftp"))) {
                urls.add(services.get(index).getEPG2());
            }
            if ((services.get(index).getEPG3() != null) && (services.get(index).getEPG3().startsWith("http")
                    || services.get(index).getEPG3().startsWith("file") || services.get(index).getEPG3().startsWith("ftp"))) {
                urls.add(services.get(index).getEPG3());
            }
            if ((services.get(index).getEPG4() != null) && (services.get(index).getEPG4().startsWith("http")
                    || services.get(index).getEPG4().startsWith("file") || services.get(index).getEPG4().startsWith("ftp"))) {
                urls.add(services.get(index).getEPG4());
            }

            // Captured before the thread starts, because the worker makes every UI change through
            // activity.runOnUiThread.
            final FragmentActivity activity = requireActivity();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // set once a download error was reported; remaining sources are skipped
                    boolean failed = false;

                    PlaylistLoader playlistLoader = PlaylistLoader.getInstance();

                    for (final String url : urls) {
                        if (failed) continue;

                        // Local files are opened through PlaylistLoader, decompressed and checked.
                        // A bad or unreadable file only raises a toast and never sets failed, so
                        // later sources and activation still go ahead.
                        if (url.toLowerCase().startsWith("file")) {
                            try {
                                InputStream inputStream = playlistLoader.openStream(activity, Uri.parse(url));
                                if (inputStream != null && !isValidXmltv(PlaylistLoader.decompressStream(inputStream))) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            messageDialog = new ToastHelper(activity);
                                            messageDialog.showToast(activity.getResources().getString(R.string.setup_guidedstep_epgsource_error, "INVALID XMLTV : " + url), "ERROR");
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A null exception message becomes an empty string, so the toast
                                // text then starts with INVALID XMLTV.
                                final String message = e.getMessage() != null ? e.getMessage() : "";
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        messageDialog = new ToastHelper(activity);
                                        messageDialog.showToast(activity.getResources().getString(R.string.setup_guidedstep_epgsource_error, message + "INVALID XMLTV : " + url), "ERROR");
                                    }
                                });
                            }
                            continue;
                        }

                        // Mozilla is kept when reading the preference throws.
                        String userAgent = "Mozilla";
                        try {
                            userAgent = PrefsHelper.getUserAgent(getActivity());
                        } catch (Exception e) {
                        }

                        // URLs containing one of these default hosts or an /xmltv.php? query are
                        // neither downloaded nor checked, and they do not set failed. Both sides
                        // are lowercased, so the match ignores case.
                        if (!url.toLowerCase().contains("http://macportal.default".toLowerCase()) &&
                                !url.toLowerCase().contains("http://hdhomerun.default".toLowerCase()) &&
                                !url.toLowerCase().contains("http://jellyfin.default".toLowerCase()) &&
                                !url.toLowerCase().contains("/xmltv.php?")) {
                            // The cache file name is the URL's hashCode in lowercase hex. Example:
                            // hashCode 255 gives ff, 5 gives 05, and -1 gives ffffffff. URLs with
                            // equal hash codes share one file name.
                            String fileName = String.format("%02x", url.hashCode());
                            String filePath = storage.getCachePath(activity) + "/tempdata/xmltv/";
                            File M3U = new File(filePath, fileName);
                            // executeForDownload blocks until the download ends, which is why this
                            // loop runs on a worker thread.
                            final ANResponse response = AndroidNetworking.download(url, filePath, fileName)
                                    .setTag("downloadPLAYLIST")
                                    .setPriority(Priority.MEDIUM)
                                    .setUserAgent(userAgent)
                                    .build()
                                    .executeForDownload();

                            // After a successful download the file is checked only if it exists. A
                            // valid file and an invalid one both go on to the next URL without
                            // setting failed.
                            if (response.isSuccess()) {
                                if (M3U.exists()) {
                                    try {
                                        InputStream inputStream = playlistLoader.openStream(activity, Uri.parse(M3U.toURI().toString()));
                                        if (inputStream != null && !isValidXmltv(PlaylistLoader.decompressStream(inputStream))) {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    messageDialog = new ToastHelper(activity);
                                                    messageDialog.showToast(activity.getResources().getString(R.string.setup_guidedstep_epgsource_error, "INVALID XMLTV : " + url), "ERROR");
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                                // A success with no file on disk is handled as a failure: the
                                // screen is popped, a toast is shown, and failed is set below.
                                try {
                                    requireActivity().getSupportFragmentManager().popBackStack();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        messageDialog = new ToastHelper(activity);
                                        messageDialog.showToast(activity.getResources().getString(R.string.storage_error_fetching, "EPG Source did not download!"), "ERROR");
                                    }
                                });
                            } else {
                                if (response.getError().getErrorCode() != 0) {
                                    response.getError().getErrorCode();
                                    response.getError().getErrorBody();
                                    response.getError().getErrorDetail();
                                }
                                response.getError().getErrorDetail();

                                // On a failed download the screen is popped on the UI thread, and
                                // the error detail is shown together with the URL.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            requireActivity().getSupportFragmentManager().popBackStack();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        messageDialog = new ToastHelper(activity);
                                        messageDialog.showToast(activity.getResources().getString(R.string.setup_guidedstep_epgsource_error, response.getError().getErrorDetail() + " : " + url), "ERROR");
                                    }
                                });
                            }
                            // Reached by every downloaded URL that did not continue above, so a
                            // missing file or a failed download sets failed.
                            failed = true;
                        }
                    }
                    // Activation opens only when no download failed; invalid XMLTV alone does not
                    // stop it. The progress screen is popped first, so activation takes its place.
                    if (!failed) {
                        try {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        requireActivity().getSupportFragmentManager().popBackStack();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ServiceActivateFragment.ActivateStepFragment errorDialogFragment = ServiceActivateFragment.ActivateStepFragment.newInstance(index, serviceName);
                                    GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), errorDialogFragment);
                                }
                            });
                        } catch (final Exception e) {
                            // If posting to the UI thread throws, a generic retry toast is posted
                            // instead.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    messageDialog = new ToastHelper(activity);
                                    messageDialog.showToast("Ooops! Please try again.", "ERROR");
                                }
                            });
                        }
                    }
                }
            });
            thread.start();
        }

        @Override
        public final int onProvideTheme() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        /**
         * Every action row uses the progress item layout, so the single action below appears as a
         * progress row.
         */
        @Override
        public final GuidedActionsStylist onCreateActionsStylist() {
            return new GuidedActionsStylist() {
                @Override
                public final int onProvideItemLayoutId() {
                    return R.layout.progress_action_item;
                }
            };
        }

        /**
         * A single info-only processing row; the screen offers nothing to click while the worker
         * runs.
         */
        @Override
        public final void onCreateActions(List actions, Bundle savedInstanceState) {
            GuidedAction.Builder cache_action = new GuidedAction.Builder(getActivity());
            cache_action.id(1L);
            cache_action.title(R.string.processing);
            cache_action.infoOnly(true);
            actions.add(cache_action.build());
        }

        /**
         * Returns true only when the first event from next() is a start tag named tv; any other
         * first event, a parse error or an IO error gives false. A null encoding lets the parser
         * detect it. Parsing stops after that first element, so a document with a tv root that is
         * malformed later still passes.
         */
        public static boolean isValidXmltv(InputStream inputStream) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, null);
                if (parser.next() == XmlPullParser.START_TAG && "tv".equals(parser.getName())) {
                    return true;
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }

            return false;
        }
    }
}
