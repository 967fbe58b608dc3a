package app.playlist;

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

import androidx.fragment.app.a_2;
import androidx.fragment.app.h0;
import androidx.leanback.app.e0_2;
import androidx.leanback.widget.c_2;
import androidx.leanback.widget.j0_2;
import androidx.leanback.widget.k0_2;
import androidx.leanback.widget.q0_2;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.solrorio.tuner.activities.FilePickerActivity;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.PlaylistLoader;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import data.IptvServiceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * First setup screen for EPG sources. It lists the saved services, grouped by type, and opens the
 * slot editor for the service the user picks.
 */
public class EpgSourceFragment extends e0_2 {

    /**
     * These statics are reloaded by every screen in this file and read by the nested fragments.
     * Each screen therefore works on the list loaded by the most recent x or onCreate.
     */
    public static IptvServiceLoader database;
    public static ErrorFragment messenger;
    public static final PlaylistCache storage = PlaylistCache.getInstance();
    public static ArrayList<IptvService> services = new ArrayList<>();
    /**
     * Position in services of the last clicked service row. It stays null until a row is clicked.
     */
    public Long offset;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final int G() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final j0_2.a_2 A() {
        String title = getString(R.string.setup_guidedstep_epgmain_title);
        String breadcrumb = getString(R.string.setup_guidedstep_epgmain_breadcrumb);
        String description = getString(R.string.setup_guidedstep_epgmain_description);
        Drawable icon;
        try {
            // Without the icon the guidance shows no image. A failure here is printed and ignored.
            icon = getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        } catch (Exception e) {
            e.printStackTrace();
            icon = null;
        }
        return new j0_2.a_2(title, description, breadcrumb, icon);
    }

    @Override
    public final void x(ArrayList actions) {
        Context context = getActivity();
        Handler handler = new Handler();

        database = new IptvServiceLoader(context);
        services = database.getServices();
        messenger = new ErrorFragment();

        ArrayList<k0_2> group1Items = new ArrayList<>();
        k0_2.a_2 radioGroupBuilder1 = new k0_2.a_2(getActivity());
        radioGroupBuilder1.b = 1001L;
        radioGroupBuilder1.o(R.string.setup_guidedstep_epgmain_option1);
        radioGroupBuilder1.d = "";
        radioGroupBuilder1.e(R.string.setup_guidedstep_epgmain_option1desc);
        radioGroupBuilder1.n = group1Items;
        k0_2 radioGroup1 = radioGroupBuilder1.p();
        group1Items.clear();
        // A child id is the service's position in the full list plus a base, so positions skipped
        // by the type filter leave gaps. H subtracts the base to get the position back.
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1001) {
                    k0_2.a_2 acticonAction = new k0_2.a_2(getActivity());
                    acticonAction.b = i + 1021;
                    acticonAction.c = services.get(i).getServiceName();
                    acticonAction.e = services.get(i).getPlaylistUrl();
                    acticonAction.j = 524288;
                    acticonAction.k = 524288;
                    acticonAction.l = 524288;
                    acticonAction.b(1);
                    group1Items.add(acticonAction.p());
                }
            }
        }
        actions.add(radioGroup1);

        ArrayList<k0_2> group2Items = new ArrayList<>();
        k0_2.a_2 radioGroupBuilder2 = new k0_2.a_2(getActivity());
        radioGroupBuilder2.b = 1002L;
        radioGroupBuilder2.o(R.string.setup_guidedstep_epgmain_option2);
        radioGroupBuilder2.d = "";
        radioGroupBuilder2.e(R.string.setup_guidedstep_epgmain_option2desc);
        radioGroupBuilder2.j = 524288;
        radioGroupBuilder2.k = 524288;
        radioGroupBuilder2.l = 524288;
        radioGroupBuilder2.n = group2Items;
        k0_2 radioGroup2 = radioGroupBuilder2.p();
        group2Items.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1002) {
                    k0_2.a_2 acticonAction = new k0_2.a_2(getActivity());
                    acticonAction.b = i + 1022;
                    acticonAction.c = services.get(i).getServiceName();
                    acticonAction.e = services.get(i).getXcServerUrl() + "\n" + services.get(i).getXcUsername();
                    acticonAction.j = 524288;
                    acticonAction.k = 524288;
                    acticonAction.l = 524288;
                    acticonAction.b(1);
                    group2Items.add(acticonAction.p());
                }
            }
        }

        // The XC group is shown unless the preference is false. It defaults to true, and stays
        // true when reading preferences fails.
        boolean allowXC = true;
        try {
            allowXC = PrefsHelper.getPreferences(getActivity()).getBoolean("allow_xc", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (allowXC) {
            actions.add(radioGroup2);
        }

        ArrayList<k0_2> group3Items = new ArrayList<>();
        k0_2.a_2 radioGroupBuilder3 = new k0_2.a_2(getActivity());
        radioGroupBuilder3.b = 1003L;
        radioGroupBuilder3.o(R.string.setup_guidedstep_epgmain_option3);
        radioGroupBuilder3.d = "";
        radioGroupBuilder3.e(R.string.setup_guidedstep_epgmain_option3desc);
        radioGroupBuilder3.j = 524288;
        radioGroupBuilder3.k = 524288;
        radioGroupBuilder3.l = 524288;
        radioGroupBuilder3.n = group3Items;
        k0_2 radioGroup3 = radioGroupBuilder3.p();
        group3Items.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1003) {
                    k0_2.a_2 acticonAction = new k0_2.a_2(getActivity());
                    acticonAction.b = i + 1023;
                    acticonAction.c = services.get(i).getServiceName();
                    acticonAction.e = services.get(i).getPlaylistUrl();
                    acticonAction.j = 524288;
                    acticonAction.k = 524288;
                    acticonAction.l = 524288;
                    acticonAction.b(1);
                    group3Items.add(acticonAction.p());
                }
            }
        }
        actions.add(radioGroup3);
    }

    @Override
    public final boolean H(k0_2 action) {
        if (action.d()) {
            if (action.c != null) {
                String actionTitle = action.c.toString();
                // action ids are the service position plus a base id per service type
                if (actionTitle.startsWith("PL")) {
                    // The name prefix picks the base, not the group the row sits in. For example,
                    // a service at position 3 named "PL..." has id 1024, which gives offset 3. A
                    // name with none of these prefixes leaves offset as it was.
                    offset = action.a - 1021;
                } else if (actionTitle.startsWith("XC")) {
                    offset = action.a - 1022;
                } else if (actionTitle.startsWith("LL")) {
                    offset = action.a - 1023;
                } else if (actionTitle.startsWith("HD")) {
                    offset = action.a - 1026;
                } else if (actionTitle.startsWith("JL")) {
                    offset = action.a - 1027;
                }
                // Any exception while opening the editor is ignored, and the current screen stays.
                try {
                    EpgEditFragment epgEditFragment = EpgEditFragment.newInstance(offset.intValue(), actionTitle);
                    e0_2.m(requireActivity().getSupportFragmentManager(), epgEditFragment);
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Edits the four EPG source slots of one service. Rows 211 to 214 hold the values, and each
     * row has children for typing a URL, picking a file and deleting.
     */
    public static class EpgEditFragment extends e0_2 {

        public int serviceIndex = 0;

        /**
         * index is the position in services. A negative index means the service is looked up by
         * serviceID, which is matched against the service name.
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
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final j0_2.a_2 A() {
            String title = getString(R.string.setup_guidedstep_epgmain_title);
            String breadcrumb = getString(R.string.setup_guidedstep_epgmain_breadcrumb);
            String description = getString(R.string.setup_guidedstep_epgmain_description);
            try {
                getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new j0_2.a_2(title, description, breadcrumb, null);
        }

        @Override
        public final void x(ArrayList actions) {
            Context context = getActivity();
            Handler handler = new Handler();

            database = new IptvServiceLoader(context);
            services = database.getServices();
            messenger = new ErrorFragment();

            // A non-negative index selects the service directly. A negative one looks it up by
            // name, and with no match the first service is used. services must not be empty,
            // because the slot rows read services.get(serviceIndex) unconditionally.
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

            String serviceEPG1Title = getString(R.string.add_edit_epg_url, 1);
            String serviceEPG1url = services.get(serviceIndex).getEPG1();

            // Hidden services show a mask instead of slot 1. On continue, a masked value is
            // swapped back for the stored URL.
            if (services.get(serviceIndex).isHidden()){
                serviceEPG1url = "***************";
            }

            ArrayList<k0_2> epgGrpItems = new ArrayList<>();
            k0_2.a_2 add_epg_item = new k0_2.a_2(getActivity());
            add_epg_item.b = 211L;
            add_epg_item.c = serviceEPG1Title;
            add_epg_item.e = serviceEPG1url;
            add_epg_item.j = 524288;
            add_epg_item.k = 524288;
            add_epg_item.l = 524288;
            // Slot 1 can be edited only when the service is not locked.
            add_epg_item.f(!services.get(serviceIndex).isLocked());
            add_epg_item.n = epgGrpItems;
            k0_2 epgGrpItem = add_epg_item.p();
            epgGrpItems.clear();

            if ((services.get(serviceIndex).getEPG1() != null && services.get(serviceIndex).getEPG1().startsWith("http")) && !services.get(serviceIndex).isLocked()) {
                serviceEPG1url = services.get(serviceIndex).getEPG1();
            } else {
                serviceEPG1url = "http://";
            }
            k0_2.a_2 add_textpm3u_item = new k0_2.a_2(getActivity());
            add_textpm3u_item.b = 301L;
            add_textpm3u_item.c = "Type EPG URL";
            add_textpm3u_item.f(true);
            add_textpm3u_item.j = 524288;
            add_textpm3u_item.k = 524288;
            add_textpm3u_item.l = 524288;
            add_textpm3u_item.e = serviceEPG1url;
            epgGrpItems.add(add_textpm3u_item.p());
            getActivity();
            k0_2 selectFileItem1 = new k0_2();
            selectFileItem1.a = 401L;
            selectFileItem1.c = "Select Local File";
            selectFileItem1.g = null;
            selectFileItem1.d = "";
            selectFileItem1.h = null;
            selectFileItem1.b = null;
            selectFileItem1.i = 0;
            selectFileItem1.j = 524288;
            selectFileItem1.k = 524288;
            selectFileItem1.l = 1;
            selectFileItem1.m = 524288;
            selectFileItem1.f = 112;
            selectFileItem1.n = 0;
            selectFileItem1.o = null;
            epgGrpItems.add(selectFileItem1);
            getActivity();
            k0_2 deleteItem1 = new k0_2();
            deleteItem1.a = 501L;
            deleteItem1.c = "Delete";
            deleteItem1.g = null;
            deleteItem1.d = "";
            deleteItem1.h = null;
            deleteItem1.b = null;
            deleteItem1.i = 0;
            deleteItem1.j = 524288;
            deleteItem1.k = 524288;
            deleteItem1.l = 1;
            deleteItem1.m = 524288;
            deleteItem1.f = 112;
            deleteItem1.n = 0;
            deleteItem1.o = null;
            epgGrpItems.add(deleteItem1);

            ArrayList<k0_2> epgGrpItems2 = new ArrayList<>();
            getActivity();
            String serviceEPG2Title = getString(R.string.add_edit_epg_url, 2);
            String serviceEPG2url = services.get(serviceIndex).getEPG2();
            k0_2 epgGrpItem2 = new k0_2();
            epgGrpItem2.a = 212L;
            epgGrpItem2.c = serviceEPG2Title;
            epgGrpItem2.g = null;
            epgGrpItem2.d = serviceEPG2url;
            epgGrpItem2.h = null;
            epgGrpItem2.b = null;
            epgGrpItem2.i = 0;
            epgGrpItem2.j = 524288;
            epgGrpItem2.k = 524288;
            epgGrpItem2.l = 1;
            epgGrpItem2.m = 524288;
            epgGrpItem2.f = 112;
            epgGrpItem2.n = 0;
            epgGrpItem2.o = epgGrpItems2;
            epgGrpItems2.clear();

            if ((services.get(serviceIndex).getEPG2() != null && services.get(serviceIndex).getEPG2().startsWith("http"))) {
                serviceEPG2url = services.get(serviceIndex).getEPG2();
            } else {
                serviceEPG2url = "http://";
            }

            k0_2.a_2 add_textpm3u_item2 = new k0_2.a_2(getActivity());
            add_textpm3u_item2.b = 302L;
            add_textpm3u_item2.c = "Type EPG URL";
            add_textpm3u_item2.f(true);
            add_textpm3u_item2.j = 524288;
            add_textpm3u_item2.k = 524288;
            add_textpm3u_item2.l = 524288;
            add_textpm3u_item2.e = serviceEPG2url;
            epgGrpItems2.add(add_textpm3u_item2.p());
            getActivity();
            k0_2 selectFileItem2 = new k0_2();
            selectFileItem2.a = 402L;
            selectFileItem2.c = "Select Local File";
            selectFileItem2.g = null;
            selectFileItem2.d = "";
            selectFileItem2.h = null;
            selectFileItem2.b = null;
            selectFileItem2.i = 0;
            selectFileItem2.j = 524288;
            selectFileItem2.k = 524288;
            selectFileItem2.l = 1;
            selectFileItem2.m = 524288;
            selectFileItem2.f = 112;
            selectFileItem2.n = 0;
            selectFileItem2.o = null;
            epgGrpItems2.add(selectFileItem2);
            getActivity();
            k0_2 deleteItem2 = new k0_2();
            deleteItem2.a = 502L;
            deleteItem2.c = "Delete";
            deleteItem2.g = null;
            deleteItem2.d = "";
            deleteItem2.h = null;
            deleteItem2.b = null;
            deleteItem2.i = 0;
            deleteItem2.j = 524288;
            deleteItem2.k = 524288;
            deleteItem2.l = 1;
            deleteItem2.m = 524288;
            deleteItem2.f = 112;
            deleteItem2.n = 0;
            deleteItem2.o = null;
            epgGrpItems2.add(deleteItem2);

            ArrayList<k0_2> epgGrpItems3 = new ArrayList<>();
            getActivity();
            String serviceEPG3Title = getString(R.string.add_edit_epg_url, 3);
            String serviceEPG3url = services.get(serviceIndex).getEPG3();
            k0_2 epgGrpItem3 = new k0_2();
            epgGrpItem3.a = 213L;
            epgGrpItem3.c = serviceEPG3Title;
            epgGrpItem3.g = null;
            epgGrpItem3.d = serviceEPG3url;
            epgGrpItem3.h = null;
            epgGrpItem3.b = null;
            epgGrpItem3.i = 0;
            epgGrpItem3.j = 524288;
            epgGrpItem3.k = 524288;
            epgGrpItem3.l = 1;
            epgGrpItem3.m = 524288;
            epgGrpItem3.f = 112;
            epgGrpItem3.n = 0;
            epgGrpItem3.o = epgGrpItems3;
            epgGrpItems3.clear();

            if ((services.get(serviceIndex).getEPG3() != null && services.get(serviceIndex).getEPG3().startsWith("http"))) {
                serviceEPG3url = services.get(serviceIndex).getEPG3();
            } else {
                serviceEPG3url = "http://";
            }

            k0_2.a_2 add_textpm3u_item3 = new k0_2.a_2(getActivity());
            add_textpm3u_item3.b = 303L;
            add_textpm3u_item3.c = "Type EPG URL";
            add_textpm3u_item3.f(true);
            add_textpm3u_item3.e = serviceEPG3url;
            add_textpm3u_item3.j = 524288;
            add_textpm3u_item3.k = 524288;
            add_textpm3u_item3.l = 524288;
            epgGrpItems3.add(add_textpm3u_item3.p());
            getActivity();
            k0_2 selectFileItem3 = new k0_2();
            selectFileItem3.a = 403L;
            selectFileItem3.c = "Select Local File";
            selectFileItem3.g = null;
            selectFileItem3.d = "";
            selectFileItem3.h = null;
            selectFileItem3.b = null;
            selectFileItem3.i = 0;
            selectFileItem3.j = 524288;
            selectFileItem3.k = 524288;
            selectFileItem3.l = 1;
            selectFileItem3.m = 524288;
            selectFileItem3.f = 112;
            selectFileItem3.n = 0;
            selectFileItem3.o = null;
            epgGrpItems3.add(selectFileItem3);
            getActivity();
            k0_2 deleteItem3 = new k0_2();
            deleteItem3.a = 503L;
            deleteItem3.c = "Delete";
            deleteItem3.g = null;
            deleteItem3.d = "";
            deleteItem3.h = null;
            deleteItem3.b = null;
            deleteItem3.i = 0;
            deleteItem3.j = 524288;
            deleteItem3.k = 524288;
            deleteItem3.l = 1;
            deleteItem3.m = 524288;
            deleteItem3.f = 112;
            deleteItem3.n = 0;
            deleteItem3.o = null;
            epgGrpItems3.add(deleteItem3);

            ArrayList<k0_2> epgGrpItems4 = new ArrayList<>();
            getActivity();
            String serviceEPG4Title = getString(R.string.add_edit_epg_url, 4);
            String serviceEPG4url = services.get(serviceIndex).getEPG4();
            k0_2 epgGrpItem4 = new k0_2();
            epgGrpItem4.a = 214L;
            epgGrpItem4.c = serviceEPG4Title;
            epgGrpItem4.g = null;
            epgGrpItem4.d = serviceEPG4url;
            epgGrpItem4.h = null;
            epgGrpItem4.b = null;
            epgGrpItem4.i = 0;
            epgGrpItem4.j = 524288;
            epgGrpItem4.k = 524288;
            epgGrpItem4.l = 1;
            epgGrpItem4.m = 524288;
            epgGrpItem4.f = 112;
            epgGrpItem4.n = 0;
            epgGrpItem4.o = epgGrpItems4;
            epgGrpItems4.clear();

            if ((services.get(serviceIndex).getEPG4() != null && services.get(serviceIndex).getEPG4().startsWith("http"))) {
                serviceEPG4url = services.get(serviceIndex).getEPG4();
            } else {
                serviceEPG4url = "http://";
            }

            k0_2.a_2 add_textpm3u_item4 = new k0_2.a_2(getActivity());
            add_textpm3u_item4.b = 304L;
            add_textpm3u_item4.c = "Type EPG URL";
            add_textpm3u_item4.f(true);
            add_textpm3u_item4.e = serviceEPG4url;
            add_textpm3u_item4.j = 524288;
            add_textpm3u_item4.k = 524288;
            add_textpm3u_item4.l = 524288;
            epgGrpItems4.add(add_textpm3u_item4.p());
            getActivity();
            k0_2 selectFileItem4 = new k0_2();
            selectFileItem4.a = 404L;
            selectFileItem4.c = "Select Local File";
            selectFileItem4.g = null;
            selectFileItem4.d = "";
            selectFileItem4.h = null;
            selectFileItem4.b = null;
            selectFileItem4.i = 0;
            selectFileItem4.j = 524288;
            selectFileItem4.k = 524288;
            selectFileItem4.l = 1;
            selectFileItem4.m = 524288;
            selectFileItem4.f = 112;
            selectFileItem4.n = 0;
            selectFileItem4.o = null;
            epgGrpItems4.add(selectFileItem4);
            getActivity();
            k0_2 deleteItem4 = new k0_2();
            deleteItem4.a = 504L;
            deleteItem4.c = "Delete";
            deleteItem4.g = null;
            deleteItem4.d = "";
            deleteItem4.h = null;
            deleteItem4.b = null;
            deleteItem4.i = 0;
            deleteItem4.j = 524289;
            deleteItem4.k = 524289;
            deleteItem4.l = 1;
            deleteItem4.m = 1;
            deleteItem4.f = 112;
            deleteItem4.n = 0;
            deleteItem4.o = null;
            epgGrpItems4.add(deleteItem4);

            actions.add(epgGrpItem);
            actions.add(epgGrpItem2);
            actions.add(epgGrpItem3);
            actions.add(epgGrpItem4);
        }

        @Override
        public final boolean H(k0_2 action) {
            // The text is read before the id checks, so every clicked action here is expected to
            // carry a description.
            String url = action.d.toString();

            if (action.a == 401 ||
                    action.a == 402 ||
                    action.a == 403 ||
                    action.a == 404) {

                Intent fileIntent = new Intent(getActivity(), FilePickerActivity.class);
                fileIntent.putExtra("*", "*");
                // The action id doubles as the request code, so onActivityResult can tell which
                // slot the picked file belongs to.
                startActivityForResult(fileIntent, (int) action.a);
            } else {
                // Typed text is refused only when it is non-empty, fails WEB_URL and does not
                // start with "http". Anything beginning with "http" passes here and is checked
                // again on continue. An empty entry is accepted and later clears the slot.
                if ((action.a == 301 || action.a == 302 || action.a == 303 || action.a == 304)
                        && !TextUtils.isEmpty(action.d) && !Patterns.WEB_URL.matcher(action.d).matches() && !action.d.toString().startsWith("http")) {

                    messenger.t(getString(R.string.playlist_invalid_url, action.d));

                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                    return false;
                }
            }

            // Typing and delete ids map onto the slot rows by a fixed offset: 301 to 304 fill rows
            // 211 to 214, and 501 to 504 empty them. The row is then refreshed so the new text
            // shows.
            if (action.a == 301) {
                p(211L).d = url;
                w(q(211L));
            } else if (action.a == 302) {
                p(212L).d = url;
                w(q(212L));
            } else if (action.a == 303) {
                p(213L).d = url;
                w(q(213L));
            } else if (action.a == 304) {
                p(214L).d = url;
                w(q(214L));
            } else if (action.a == 501) {
                p(211L).d = "";
                w(q(211L));
            } else if (action.a == 502) {
                p(212L).d = "";
                w(q(212L));
            } else if (action.a == 503) {
                p(213L).d = "";
                w(q(213L));
            } else if (action.a == 504) {
                p(214L).d = "";
                w(q(214L));
            }
            return false;
        }

        @Override
        public final long E(k0_2 action) {
            return -2L;
        }

        @Override
        public final void i(k0_2 action) {
        }

        @Override
        public final void C(k0_2 action) {
            // Id 0 is the continue button built in z and saves the slots. Id 1 pops the back
            // stack.
            if (action.a == 0) {
                c_2 EPG1 = p(211L);
                CharSequence EPG1url = EPG1.d;
                // a masked URL stands for the stored one
                if (EPG1url != null && !TextUtils.isEmpty(EPG1url) && EPG1url.toString().startsWith("**********")) {
                    if (serviceIndex >= 0) {
                        if (services.get(serviceIndex) != null) {
                            EPG1url = services.get(serviceIndex).getEPG1();
                        }
                    }
                }
                c_2 EPG2 = p(212L);
                CharSequence EPG2url = EPG2.d;
                c_2 EPG3 = p(213L);
                CharSequence EPG3url = EPG3.d;
                c_2 EPG4 = p(214L);
                CharSequence EPG4url = EPG4.d;

                if (EPG1url != null && !TextUtils.isEmpty(EPG1url) && !EPG1url.toString().startsWith("http") && !EPG1url.toString().startsWith("file")) {
                    EPG1.d = EPG1url;
                    messenger.t(getString(R.string.playlist_invalid_url, EPG1url.toString()));
                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                } else if (EPG2url != null && !TextUtils.isEmpty(EPG2url) && !EPG2url.toString().startsWith("http") && !EPG2url.toString().startsWith("file")) {
                    EPG2.d = EPG2url;
                    messenger.t(getString(R.string.playlist_invalid_url, EPG2url.toString()));
                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                } else if (EPG3url != null && !TextUtils.isEmpty(EPG3url) && !EPG3url.toString().startsWith("http") && !EPG3url.toString().startsWith("file")) {
                    EPG3.d = EPG3url;
                    messenger.t(getString(R.string.playlist_invalid_url, EPG3url.toString()));
                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                } else if (EPG4url != null && !TextUtils.isEmpty(EPG4url) && !EPG4url.toString().startsWith("http") && !EPG4url.toString().startsWith("file")) {
                    EPG4.d = EPG4url;
                    messenger.t(getString(R.string.playlist_invalid_url, EPG4url.toString()));
                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                } else if (EPG1url != null && !TextUtils.isEmpty(EPG1url) && !Patterns.WEB_URL.matcher(EPG1url).matches() && EPG1url.toString().startsWith("http")) {
                    EPG1.d = EPG1url;
                    messenger.t(getString(R.string.playlist_invalid_url, EPG1url.toString()));
                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                } else if (EPG2url != null && !TextUtils.isEmpty(EPG2url) && !Patterns.WEB_URL.matcher(EPG2url).matches() && EPG2url.toString().startsWith("http")) {
                    EPG2.d = EPG2url;
                    messenger.t(getString(R.string.playlist_invalid_url, EPG2url.toString()));
                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                } else if (EPG3url != null && !TextUtils.isEmpty(EPG3url) && !Patterns.WEB_URL.matcher(EPG3url).matches() && EPG3url.toString().startsWith("http")) {
                    EPG3.d = EPG3url;
                    messenger.t(getString(R.string.playlist_invalid_url, EPG3url.toString()));
                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                }
                else if (EPG4url != null && !TextUtils.isEmpty(EPG4url) && !Patterns.WEB_URL.matcher(EPG4url).matches() && EPG4url.toString().startsWith("http")) {
                    EPG4.d = EPG4url;
                    messenger.t(getString(R.string.playlist_invalid_url, EPG4url.toString()));
                    h0 fragmentManager = requireActivity().getSupportFragmentManager();
                    a_2 fragmentTransaction = new a_2(fragmentManager);
                    fragmentTransaction.e(android.R.id.content, messenger, null);
                    fragmentTransaction.c(null);
                    fragmentTransaction.h();
                } else {
                    // Each slot is written only when it differs from the stored value or fills an
                    // empty one. An empty entry clears the slot to null, and an unchanged one is
                    // left alone.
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

                    // The whole shared list is saved, not only this service, so every entry in it
                    // is written back.
                    database.saveServices(services);

                    String serviceName = services.get(serviceIndex).getServiceName();
                    // With all four slots cleared there is nothing to fetch, so the download step
                    // is skipped and the next dialog opens directly.
                    if (services.get(serviceIndex).getEPG1() == null && services.get(serviceIndex).getEPG2() == null
                            && services.get(serviceIndex).getEPG3() == null && services.get(serviceIndex).getEPG4() == null) {
                        ServiceSetupFragment.ErrorDialogFragment errorDialogFragment = ServiceSetupFragment.ErrorDialogFragment.newInstance(serviceIndex, serviceName);
                        e0_2.m(requireActivity().getSupportFragmentManager(), errorDialogFragment);
                        return;
                    }
                    EpgDownloadFragment epgDownloadFragment = new EpgDownloadFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("arg.db.index", serviceIndex);
                    bundle.putString("arg.svc.index", serviceName);
                    epgDownloadFragment.setArguments(bundle);
                    e0_2.m(requireActivity().getSupportFragmentManager(), epgDownloadFragment);
                }
            } else if (action.a == 1) {
                requireActivity().getSupportFragmentManager().P();
            }
        }

        @Override
        public final void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request codes 401 to 404 come from startActivityForResult and fill slot rows 211 to
            // 214. A cancelled pick, or a result without data, leaves the slot unchanged.
            if ((requestCode == 401) && (resultCode == Activity.RESULT_OK)) {
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                // The picked path is stored as a file URI, which carries the "file" prefix that
                // continue and the download step accept. For example, a path of "/sdcard/epg.xml"
                // becomes "file:/sdcard/epg.xml".
                File destFile = new File(uri.getPath());
                i.get(q(211L)).d = destFile.toURI().toString();
                w(q(211L));

            } else if ((requestCode == 402) && (resultCode == Activity.RESULT_OK)) {
                if (data == null) {
                    return;
                }

                Uri uri = data.getData();
                File destFile = new File(uri.getPath());
                i.get(q(212L)).d = destFile.toURI().toString();
                w(q(212L));

            } else if ((requestCode == 403) && (resultCode == Activity.RESULT_OK)) {
                if (data == null) {
                    return;
                }

                Uri uri = data.getData();
                File destFile = new File(uri.getPath());
                i.get(q(213L)).d = destFile.toURI().toString();
                w(q(213L));

            } else if ((requestCode == 404) && (resultCode == Activity.RESULT_OK)) {
                if (data == null) {
                    return;
                }

                Uri uri = data.getData();
                File destFile = new File(uri.getPath());
                i.get(q(214L)).d = destFile.toURI().toString();
                w(q(214L));
            }
        }

        /**
         * The continue button gets id 0, which C treats as save.
         */
        @Override
        public final void z(ArrayList actions) {
            k0_2.a_2 continueBuilder2 = new k0_2.a_2(getContext());
            continueBuilder2.b = 0L;
            continueBuilder2.h(true);
            continueBuilder2.c = getString(R.string.continue_txt);
            android.support.v4.media.session.a_2.l(continueBuilder2, 0L, actions);
        }
    }

    /**
     * Progress screen that checks or downloads each EPG source of the service named in the
     * arguments, then pops itself.
     */
    public static class EpgDownloadFragment extends e0_2 {
        public static final int defaultIndex = 0;
        public ToastHelper messageDialog;

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            database = new IptvServiceLoader(getActivity());
            services = database.getServices();
            messenger = new ErrorFragment();
            // Initialised here so it is ready before onStart starts the downloads.
            AndroidNetworking.initialize(requireActivity());
        }

        @Override
        public final j0_2.a_2 A() {
            String title = getString(R.string.setup_guidedstep_playlistmain_title);
            String breadcrumb = getString(R.string.setup_guidedstep_plvalidation_breadcrumb);
            String description = getString(R.string.just_a_second);

            return new j0_2.a_2(title, description, breadcrumb, null);
        }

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
            final int index = getArguments().getInt("arg.db.index");
            final String serviceName = getArguments().getString("arg.svc.index");

            // Only slots starting with http, file or ftp are processed, in slot order 1 to 4. Null
            // values and other values are dropped. The null test guards all three prefix checks
            // because the && applies to the whole parenthesised group.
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

            // executeForDownload blocks until the download ends, so the whole loop runs on a
            // worker thread. Every toast and dialog is posted back with runOnUiThread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // set once a download error was reported; remaining sources are skipped
                    boolean failed = false;

                    PlaylistLoader playlistLoader = PlaylistLoader.getInstance();

                    for (final String url : urls) {
                        // After a failure the loop skips the remaining sources but still runs to
                        // the end, so the success step below does not run.
                        if (failed) continue;

                        // Local sources are opened and checked in place and never downloaded.
                        // Errors here only raise a toast and never set failed, so the closing step
                        // still runs.
                        if (url.toLowerCase().startsWith("file")) {
                            try {
                                InputStream inputStream = playlistLoader.openStream(getActivity(), Uri.parse(url));
                                if (inputStream != null && !isValidXmltv(PlaylistLoader.decompressStream(inputStream))) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            messageDialog = new ToastHelper(requireActivity());
                                            messageDialog.showToast(getResources().getString(R.string.setup_guidedstep_epgsource_error, "INVALID XMLTV : " + url), "ERROR");
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                final String message = e.getMessage() != null ? e.getMessage() : "";
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        messageDialog = new ToastHelper(requireActivity());
                                        messageDialog.showToast(getResources().getString(R.string.setup_guidedstep_epgsource_error, message + "INVALID XMLTV : " + url), "ERROR");
                                    }
                                });
                            }
                            continue;
                        }

                        // Falls back to "Mozilla" when the preferences cannot supply a user agent.
                        String userAgent = "Mozilla";
                        try {
                            userAgent = PrefsHelper.getUserAgent(getActivity());
                        } catch (Exception e) {
                        }

                        // URLs with these placeholder hosts, or containing "/xmltv.php?", are
                        // neither downloaded nor validated here, and they never set failed.
                        if (!url.toLowerCase().contains("http://macportal.default".toLowerCase()) &&
                                !url.toLowerCase().contains("http://hdhomerun.default".toLowerCase()) &&
                                !url.toLowerCase().contains("http://jellyfin.default".toLowerCase()) &&
                                !url.toLowerCase().contains("/xmltv.php?")) {
                            // The cache file name is the URL's hash code in lowercase hex, so the
                            // same URL always lands on the same file and a later download replaces
                            // it. For example, a hash of 255 gives "ff". A negative hash such as
                            // -1 gives the full eight digits "ffffffff", because %x prints the
                            // int's two's-complement bits.
                            String fileName = String.format("%02x", url.hashCode());
                            String filePath = storage.getCachePath(getActivity()) + "/tempdata/xmltv/";
                            File M3U = new File(filePath, fileName);
                            final ANResponse response = AndroidNetworking.download(url, filePath, fileName)
                                    .setTag("downloadPLAYLIST")
                                    .setPriority(Priority.MEDIUM)
                                    .setUserAgent(userAgent)
                                    .build()
                                    .executeForDownload();

                            // A download that succeeded and left the file is validated, then the
                            // loop moves on without setting failed. An invalid XMLTV file is only
                            // reported and does not stop the later sources.
                            if (response.isSuccess()) {
                                if (M3U.exists()) {
                                    try {
                                        InputStream inputStream = playlistLoader.openStream(getActivity(), Uri.parse(M3U.toURI().toString()));
                                        if (inputStream != null && !isValidXmltv(PlaylistLoader.decompressStream(inputStream))) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    messageDialog = new ToastHelper(requireActivity());
                                                    messageDialog.showToast(getResources().getString(R.string.setup_guidedstep_epgsource_error, "INVALID XMLTV : " + url), "ERROR");
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                                try {
                                    requireActivity().getSupportFragmentManager().P();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        messageDialog = new ToastHelper(requireActivity());
                                        messageDialog.showToast(getResources().getString(R.string.storage_error_fetching, "EPG Source did not download!"), "ERROR");
                                    }
                                });
                            } else {
                                if (response.getError().getErrorCode() != 0) {
                                    response.getError().getErrorCode();
                                    response.getError().getErrorBody();
                                    response.getError().getErrorDetail();
                                }
                                response.getError().getErrorDetail();

                                // On a failed download the progress screen is popped before the
                                // error toast appears.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            requireActivity().getSupportFragmentManager().P();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        messageDialog = new ToastHelper(requireActivity());
                                        messageDialog.showToast(getResources().getString(R.string.setup_guidedstep_epgsource_error, response.getError().getErrorDetail() + " : " + url), "ERROR");
                                    }
                                });
                            }
                            // Reached only when the download failed or reported success without
                            // leaving the file. A download that produced a file continues above
                            // before reaching this line.
                            failed = true;
                        }
                    }
                    // With no failure, the progress screen is popped and the next dialog opens for
                    // the same index and name.
                    if (!failed) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        requireActivity().getSupportFragmentManager().P();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    ServiceSetupFragment.ErrorDialogFragment errorDialogFragment = ServiceSetupFragment.ErrorDialogFragment.newInstance(index, serviceName);
                                    e0_2.m(getActivity().getSupportFragmentManager(), errorDialogFragment);
                                }
                            });
                        } catch (final Exception e) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    messageDialog = new ToastHelper(requireActivity());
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
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        /**
         * Rows on this screen use the progress layout instead of the default row.
         */
        @Override
        public final q0_2 y() {
            return new q0_2() {
                @Override
                public final int l() {
                    return R.layout.progress_action_item;
                }
            };
        }

        @Override
        public final void x(ArrayList actions) {
            k0_2.a_2 cache_action = new k0_2.a_2(getActivity());
            cache_action.b = 1L;
            cache_action.o(R.string.processing);
            cache_action.l();
            actions.add(cache_action.p());
        }

        /**
         * Only the first parse event is checked. The stream counts as XMLTV when it opens with a
         * root element named "tv", whatever follows. Parse and read errors are printed and give
         * false. The stream is read from its current position, so callers pass it unread. A null
         * encoding lets the parser take the encoding from the document.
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
