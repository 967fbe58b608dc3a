package app.playlist;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.app.e0_2;
import androidx.leanback.widget.j0_2;
import androidx.leanback.widget.k0_2;

import async.AsyncTask2;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.ChannelUtil;
import com.solrorio.tuner.util.MacAddressUtil;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.PlaylistLoader;
import com.solrorio.tuner.util.ToastHelper;
import com.solrorio.tv.R;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import text.StringBuilders;
import storage.IptvServiceLoader;
import config.BuildFlags;
import config.HttpClientFactory;
import app.wellafen.TvDeviceUtils;

public class PlaylistSetupFragment2 extends e0_2 {

    public static boolean licensed;
    public static IptvServiceLoader serviceStore;
    public static IptvService pendingService;
    public static ToastHelper messageDialog;
    public static ErrorFragment errorFragment;
    public static ArrayList<IptvService> services = new ArrayList<>();
    public static boolean panelReturned = false;
    public static final PlaylistCache cacheManager = PlaylistCache.getInstance();
    public String macCode = "";
    public boolean hasPlaylist = true;
    public boolean hasXtream = true;
    public boolean hasMac = true;

    public static IptvServiceLoader getServiceStore() {
        return serviceStore;
    }

    public static boolean isPanelReturned() {
        return panelReturned;
    }

    public static void markPanelReturned() {
        PlaylistSetupFragment2.panelReturned = true;
    }

    public static ArrayList getServices() {
        return services;
    }

    public static void setServices(ArrayList _services) {
        services = _services;
    }

    public static IptvService getPendingService() {
        return pendingService;
    }

    public static void setPendingService(IptvService _pendingService) {
        pendingService = _pendingService;
    }

    //m3u playlists
    public static class M3uEditFragment extends e0_2 {

        public static k0_2 urlAction;
        public boolean prefixEnabled = false;

        public static M3uEditFragment newInstance(long index) {

            M3uEditFragment fragment = new M3uEditFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("arg.db.index", index);
            fragment.setArguments(bundle);
            return fragment;

        }

        @Override
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final j0_2.a_2 A() {

            licensed = PlayerSettings.isLicensed(getActivity());

            String title = getString(R.string.setup_guidedstep_playlistm3u_title);
            String breadcrumb = getString(R.string.setup_guidedstep_playlistm3u_breadcrumb);
            String description = getString(R.string.setup_guidedstep_playlistm3u_description);

            return new j0_2.a_2(title, description, breadcrumb, null);

        }

        @Override
        public final void x(ArrayList actions) {

            messageDialog = new ToastHelper(getActivity());

            try {
                serviceStore = new IptvServiceLoader(getActivity());
                services = new ArrayList<IptvService>();
                services = serviceStore.loadServices();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (getArguments().getLong("arg.db.index") > -1) {
                //edit mode
                long serviceId = getArguments().getLong("arg.db.index") - 1021;
                String playlistURL = services.get((int) serviceId).getPlaylistUrl();
                if (services.get((int) serviceId).isHidden()) {
                    playlistURL = "***************";
                }

                k0_2.a_2 playlistUrl = new k0_2.a_2(getActivity());
                playlistUrl.b = 4;
                playlistUrl.c = getString(R.string.playlist_url);
                playlistUrl.e = "http://";
                playlistUrl.j = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                playlistUrl.k = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                playlistUrl.l = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

                playlistUrl.f(services.get((int) serviceId).isLocked() ? false : true);
                playlistUrl.e = playlistURL;
                urlAction = playlistUrl.p();
                actions.add(urlAction);
                prefixEnabled = services.get((int) serviceId).useChannelPrefix();
                String prefixtitle = getString(R.string.setup_channel_prefix_title);
                String prefixdesc = getString(R.string.setup_channel_prefix_desc);
                boolean prefixval = prefixEnabled;
                k0_2.a_2 prefix = new k0_2.a_2(null);
                prefix.b = 93;
                prefix.c = prefixtitle;
                prefix.e = prefixdesc;
                prefix.m(true);
                prefix.b(-1);
                prefix.c(prefixval);
                actions.add(prefix.p());
                return;
            }

            k0_2.a_2 playlistUrl = new k0_2.a_2(getActivity());
            playlistUrl.b = 3;
            playlistUrl.c = getString(R.string.playlist_url);
            playlistUrl.e = "http://";
            playlistUrl.j = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            playlistUrl.k = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            playlistUrl.l = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

            playlistUrl.f(true);
            urlAction = playlistUrl.p();
            actions.add(urlAction);
            String prefixtitle = getString(R.string.setup_channel_prefix_title);
            String prefixdesc = getString(R.string.setup_channel_prefix_desc);
            k0_2.a_2 prefix = new k0_2.a_2(null);
            prefix.b = 93;
            prefix.c = prefixtitle;
            prefix.e = prefixdesc;
            prefix.m(true);
            prefix.b(-1);
            actions.add(prefix.p());
        }

        @Override
        public final void z(ArrayList actions) {

            //continue action
            long xresult = getArguments().getLong("arg.db.index") - 1021;
            int xresult2 = PlayerSettings.getActiveServiceIndex(getActivity());
            k0_2.a_2 continueAction = new k0_2.a_2(getActivity());
            continueAction.b = 0;
            continueAction.h(services.size() <= 1 || licensed || xresult2 == (int) xresult);
            continueAction.c = getString(R.string.continue_txt);
            continueAction.d(0);
            actions.add(continueAction.p());

            //delete action
            if (getArguments().getLong("arg.db.index") > -1) {
                k0_2.a_2 deleteAction = new k0_2.a_2(getActivity());
                deleteAction.b = 2;
                deleteAction.h(licensed);
                deleteAction.c = getString(R.string.delete);
                android.support.v4.media.session.a_2.l(deleteAction, 2L, actions);
            }
            //clear cache action
            k0_2.a_2 clearCacheAction = new k0_2.a_2(getActivity());
            clearCacheAction.b = 92;
            clearCacheAction.h(true);
            clearCacheAction.c = getString(R.string.clear_cache);
            android.support.v4.media.session.a_2.l(clearCacheAction, 92L, actions);

        }

        public final boolean prefetchSucceeded() {
            long serviceId = getArguments().getLong("arg.db.index") - 1021;

            //in edit mode a masked url stands for the stored one
            String playlistUrl = urlAction.d.toString().trim();
            int index = (int) serviceId;
            if (index >= 0 && playlistUrl.startsWith("**********")) {
                playlistUrl = services.get(index).getPlaylistUrl();
            }

            //test if playlist url text is a valid http url
            return playlistUrl != null && !TextUtils.isEmpty(playlistUrl) && playlistUrl.startsWith("http") && Patterns.WEB_URL.matcher(playlistUrl).matches();
        }

        @Override
        public final void C(k0_2 action) {

            //channel prefix checkbox
            if (action.n == -1) {
                prefixEnabled = action.d();
            }

            if (!prefetchSucceeded()) {

                errorFragment.setMessage(getString(R.string.playlist_invalid_url, urlAction.d));
                androidx.fragment.app.h0 _fragmentManager = requireActivity().getSupportFragmentManager();
                androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(_fragmentManager);
                fragmentTransaction.f(errorFragment);
                fragmentTransaction.c(null);
                fragmentTransaction.h();

                return;
            }

            long result = getArguments().getLong("arg.db.index") - 1021;
            String typedUrl = urlAction.d.toString().trim();
            String playlistURL = typedUrl.startsWith("**********") ? services.get((int) result).getPlaylistUrl() : typedUrl;

            M3uDownloadFragment downloadFragment;

            //Next button pressed
            if (action.a == 0 && getArguments().getLong("arg.db.index") == -1) {

                if (TextUtils.isEmpty(playlistURL) || !Patterns.WEB_URL.matcher(playlistURL).matches()) return;

                try {
                    okhttp3.w_2 url = okhttp3.w_2.h(playlistURL);

                    url.c();
                    url.i("username");
                    url.i("password");
                    url.i("type");
                    url.i("output");
                    url.i("ffoutput");
                    url.a();

                    //an Xtream Codes style url is offered as an Xtream service
                    if (url.i("username") != null
                            && url.i("password") != null
                            && url.i("type") != null
                            && url.i("output") != null) {

                        String xcusername = url.i("username");
                        String xcpassword = url.i("password");
                        url.i("type");
                        String payload = url.i("output");
                        String xcserver = url.a + "://" + url.d + ":" + url.e;

                        AppUtils.showXtreamDialog(getActivity(), new XcConfirmListener(this, xcserver, xcusername, xcpassword, payload),
                                new PlaylistConfirmListener(this, playlistURL));
                        return;
                    }

                    String newName = "PL:" + String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

                    pendingService = new IptvService(1001, newName);
                    pendingService.setPlaylistUrl(playlistURL);
                    if (prefixEnabled) {
                        pendingService.setChannelPrefix(1);
                    } else {
                        pendingService.setChannelPrefix(0);
                    }

                    downloadFragment = M3uDownloadFragment.newInstance(-1, playlistURL);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            //Next button pressed for existing list
            else if (action.a == 0 && getArguments().getLong("arg.db.index") > -1) {

                if (TextUtils.isEmpty(playlistURL) || !Patterns.WEB_URL.matcher(playlistURL).matches()) return;

                try {
                    okhttp3.w_2 url = okhttp3.w_2.h(playlistURL);

                    url.c();
                    url.i("username");
                    url.i("password");
                    url.i("type");
                    url.i("output");
                    url.i("ffoutput");
                    url.a();

                    if (url.i("username") != null
                            && url.i("password") != null
                            && url.i("type") != null
                            && url.i("output") != null) {

                        String xcusername = url.i("username");
                        String xcpassword = url.i("password");
                        url.i("type");
                        String payload = url.i("output");
                        String xcserver = url.a + "://" + url.d + ":" + url.e;

                        Long xresult = result;

                        AppUtils.showXtreamDialog(getActivity(), new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {

                                //replace the edited playlist with a new Xtream service
                                String deviceID = PlayerSettings.getDeviceId();

                                long chanHashCode = services.get(xresult.intValue()).getHashCode();
                                ChannelUtil.DeleteChannelProgramsTask channelDeleteProgramsTask = new ChannelUtil.DeleteChannelProgramsTask(getActivity(), deviceID, chanHashCode);
                                channelDeleteProgramsTask.execute();

                                services.get(xresult.intValue()).setServiceName("Deleted");
                                services.get(xresult.intValue()).setServiceType(0);

                                String serviceName = androidx.activity.a0_2.f("XC:", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
                                pendingService = new IptvService(1002, serviceName);
                                pendingService.setXcServerUrl(xcserver);
                                pendingService.setXcUsername(xcusername);
                                pendingService.setXcPassword(xcpassword);
                                if (payload.equals("hls"))
                                    pendingService.setXcStreamType(1);
                                else
                                    pendingService.setXcStreamType(0);
                                if (prefixEnabled) {
                                    services.get(xresult.intValue()).setChannelPrefix(1);
                                } else {
                                    services.get(xresult.intValue()).setChannelPrefix(0);
                                }

                                services.add(pendingService);
                                serviceStore.saveServices(services);
                                services.clear();

                                try {
                                    services = serviceStore.loadServices();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //find the new service and open it
                                for (int i = 0; i < services.size(); i++) {

                                    if (services.get(i) != null && services.get(i).getServiceType() == 1002 && services.get(i).getXcServerUrl().equalsIgnoreCase(xcserver) && services.get(i).getXcUsername().equalsIgnoreCase(xcusername) && services.get(i).getXcPassword().equalsIgnoreCase(xcpassword)) {

                                        requireActivity().getSupportFragmentManager().P();
                                        XtreamFragment playlistFragment = XtreamFragment.newInstance(i + 1022);
                                        m(requireActivity().getSupportFragmentManager(), playlistFragment);

                                        break;
                                    }
                                }

                            }
                        }, new EditConfirmListener(this, xresult, playlistURL));
                        return;
                    }

                    int index = (int) result;
                    if (!services.get(index).getPlaylistUrl().equals(playlistURL)) {
                        services.get(index).setPlaylistUrl(playlistURL);
                    }

                    if (prefixEnabled) {
                        services.get(index).setChannelPrefix(1);
                    } else {
                        services.get(index).setChannelPrefix(0);
                    }
                    serviceStore.saveServices(services);

                    try {
                        services = serviceStore.loadServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    downloadFragment = M3uDownloadFragment.newInstance(index, playlistURL);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } else {

                //if delete button pressed
                if (action.a == 2 && getArguments().getLong("arg.db.index") > -1) {

                    long xresult = getArguments().getLong("arg.db.index") - 1021;
                    int activeIndex = PlayerSettings.getActiveServiceIndex(getActivity());
                    int index = (int) xresult;
                    if (activeIndex != index) {
                        String deviceID = PlayerSettings.getDeviceId();

                        long chanHashCode = services.get(index).getHashCode();

                        ChannelUtil.DeleteChannelProgramsTask channelDeleteProgramsTask = new ChannelUtil.DeleteChannelProgramsTask(getActivity(), deviceID, chanHashCode);
                        channelDeleteProgramsTask.execute();

                        services.get(index).setServiceName("Deleted");
                        services.get(index).setServiceType(0);
                        serviceStore.saveServices(services);

                        try {
                            services = serviceStore.loadServices();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        requireActivity().getSupportFragmentManager().P();
                        int fragID = requireActivity().getSupportFragmentManager().F(0).getId();
                        requireActivity().getSupportFragmentManager().Q(fragID, false);

                        PlaylistSetupFragment2 playlistFragment = new PlaylistSetupFragment2();
                        m(requireActivity().getSupportFragmentManager(), playlistFragment);
                        return;
                    }
                    messageDialog.showMessage("You can not delete the active service.", "Delete Failed");
                }
                //clear cache action button pressed
                else if (action.a == 92 && getArguments().getLong("arg.db.index") > -1) {
                    long xresult = getArguments().getLong("arg.db.index") - 1021;
                    int index = (int) xresult;
                    String playlistUrl = services.get(index).getPlaylistUrl();
                    cacheManager.clearCache(getActivity(), playlistUrl);
                    if (services.get(index).getEPG1() != null && (services.get(index).getEPG1().startsWith("http") || services.get(index).getEPG1().startsWith("file"))) {
                        cacheManager.clearCache(getActivity(), services.get(index).getEPG1());
                    }
                    if (services.get(index).getEPG2() != null && (services.get(index).getEPG2().startsWith("http") || services.get(index).getEPG2().startsWith("file"))) {
                        cacheManager.clearCache(getActivity(), services.get(index).getEPG2());
                    }
                    if (services.get(index).getEPG3() != null && (services.get(index).getEPG3().startsWith("http") || services.get(index).getEPG3().startsWith("file"))) {
                        cacheManager.clearCache(getActivity(), services.get(index).getEPG3());
                    }
                    if (services.get(index).getEPG4() != null && (services.get(index).getEPG4().startsWith("http") || services.get(index).getEPG4().startsWith("file"))) {
                        cacheManager.clearCache(getActivity(), services.get(index).getEPG4());
                    }
                    messageDialog = new ToastHelper(getActivity());
                    messageDialog.showMessage(getActivity().getResources().getString(R.string.cache_cleared), getActivity().getResources().getString(R.string.notice));
                }
                //cancel button pressed
                else if (action.a == 1) {
                    requireActivity().getSupportFragmentManager().P();
                }
                return;
            }

            try {
                m(requireActivity().getSupportFragmentManager(), downloadFragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onResume() {

            super.onResume();

            try {
                serviceStore = new IptvServiceLoader(getActivity());
                services = new ArrayList<IptvService>();
                services = serviceStore.loadServices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

    }

    //m3u download activity
    public static class M3uDownloadFragment extends e0_2 {

        public static M3uDownloadFragment newInstance(int position, String filePath) {
            M3uDownloadFragment pf = new M3uDownloadFragment();
            Bundle b = new Bundle();
            b.putString("arg.db.index", filePath);
            b.putInt("arg.service.index", 1001);
            b.putInt("arg.idx.index", position);

            pf.setArguments(b);
            return pf;
        }

        @Override
        public final j0_2.a_2 A() {
            String title = getString(R.string.setup_guidedstep_playlistmain_title);
            String breadcrumb = getString(R.string.setup_guidedstep_plvalidation_breadcrumb);
            String description = getString(R.string.just_a_second);
            return new j0_2.a_2(title, description, breadcrumb, null);
        }

        @Override
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final void x(ArrayList actions) {

            getArguments().getString("arg.db.index");
            getArguments().getInt("arg.service.index");

            k0_2.a_2 irgAction = new k0_2.a_2(getActivity());
            irgAction.b = 1;
            irgAction.o(R.string.processing);
            irgAction.l();
            actions.add(irgAction.p());

        }

        @Override
        public final void onStart() {
            super.onStart();

            if (getArguments().getInt("arg.service.index") == 1001) {

                TextView tv = (TextView) getView().findViewById(R.id.guidance_description);
                tv.setText(getString(R.string.download_and_analyse));

                final String updateUrl = getArguments().getString("arg.db.index");
                final String fileName = String.format("%02x", (Object) updateUrl.hashCode());

                String tempPath = PlaylistCache.getStoragePath(getActivity()) + "/tempdata/m3u/";

                final File file = new File(tempPath, fileName);

                String useragent = PlayerSettings.getUserAgent(getActivity());

                AndroidNetworking.download(updateUrl, tempPath, fileName)
                        .setTag("downloadPLAYLIST")
                        .setPriority(Priority.MEDIUM)
                        .setUserAgent(useragent)
                        .build()
                        .setDownloadProgressListener(new NoOpProgressListener())
                        .startDownload(new DownloadListener() {
                            @Override
                            public final void onDownloadComplete() {
                                PlaylistLoader.getInstance();

                                if (file.exists()) {
                                    String mFilePath = file.toURI().toString();

                                    try {
                                        InputStream inputStream = PlaylistLoader.openStream(getActivity(), Uri.parse(mFilePath));

                                        if (inputStream != null) {
                                            handleParsedPlaylist(M3uDownloadFragment.this, parsePlaylist(M3uDownloadFragment.this, inputStream));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {

                                    //failure
                                    requireActivity().getSupportFragmentManager().P();
                                    errorFragment.setMessage(getString(R.string.storage_error_fetching, "List did not download!"));

                                    androidx.fragment.app.h0 sfragmentManager = requireActivity().getSupportFragmentManager();
                                    androidx.fragment.app.a_2 sfragmentTransaction = new androidx.fragment.app.a_2(sfragmentManager);
                                    sfragmentTransaction.e(android.R.id.content, errorFragment, null);
                                    sfragmentTransaction.c(null);
                                    sfragmentTransaction.h();
                                }

                            }

                            @Override
                            public final void onError(ANError error) {
                                String strError;

                                if (error.getErrorCode() != 0) {
                                    strError = getString(R.string.m3uplaylist_error_fetching, error.getErrorDetail() + " (" + error.getErrorCode() + ")");
                                } else {
                                    strError = getString(R.string.m3uplaylist_error_fetching, error.getErrorDetail());
                                }
                                requireActivity().getSupportFragmentManager().P();
                                errorFragment.setMessage(strError);

                                androidx.fragment.app.h0 sfragmentManager = requireActivity().getSupportFragmentManager();
                                androidx.fragment.app.a_2 sfragmentTransaction = new androidx.fragment.app.a_2(sfragmentManager);
                                sfragmentTransaction.e(android.R.id.content, errorFragment, null);
                                sfragmentTransaction.c(null);
                                sfragmentTransaction.h();

                            }
                        });

            }

        }

        @Override
        public final androidx.leanback.widget.q0_2 y() {
            return new ProgressItemPresenter();
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            errorFragment = new ErrorFragment();
        }

        public static void handleParsedPlaylist(M3uDownloadFragment fragment, String[] uid) {

            //the first entry holds the epg link, the rest are channels
            String epgLink = uid[0];
            int parsedSize = uid.length - 1;

            if (TextUtils.isEmpty(epgLink) && parsedSize < 1) {
                //failure
                fragment.requireActivity().getSupportFragmentManager().P();
                errorFragment.setMessage(fragment.getString(R.string.m3uplaylist_error_nodata));

                androidx.fragment.app.h0 sfragmentManager = fragment.requireActivity().getSupportFragmentManager();
                androidx.fragment.app.a_2 sfragmentTransaction = new androidx.fragment.app.a_2(sfragmentManager);
                sfragmentTransaction.e(android.R.id.content, errorFragment, null);
                sfragmentTransaction.c(null);
                sfragmentTransaction.h();

            } else {

                ArrayList<String> uniqueGroups = new ArrayList<>();
                for (int i = 1; i < uid.length; i++) {
                    if (uid[i] != null) {
                        try {
                            JSONObject jso = new JSONObject(uid[i]);
                            if (!uniqueGroups.contains(jso.optString("group")))
                                uniqueGroups.add(jso.optString("group"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Collections.sort(uniqueGroups, new CaseInsensitiveComparator2());
                int serviceType = fragment.getArguments().getInt("arg.service.index");

                int servindex = fragment.getArguments().getInt("arg.idx.index");

                //remove the download fragment itself
                fragment.requireActivity().getSupportFragmentManager().P();

                GroupSelectFragment groupSelectFragment = new GroupSelectFragment();
                final Bundle glideroptions = new Bundle();
                glideroptions.putStringArrayList("arg.group.index", uniqueGroups);
                glideroptions.putInt("arg.service.index", serviceType);
                glideroptions.putInt("arg.chan.index", parsedSize);
                glideroptions.putInt("arg.idx.index", servindex);
                glideroptions.putString("arg.epg.link", epgLink);

                groupSelectFragment.setArguments(glideroptions);

                m(fragment.requireActivity().getSupportFragmentManager(), groupSelectFragment);

            }

        }

        public static String[] parsePlaylist(M3uDownloadFragment fragment, InputStream mCur) {

            ArrayList<AvContent> epgItems = androidx.datastore.preferences.protobuf.k1_2.o(mCur);

            String[] moduleList = new String[epgItems.size() + 1];

            String valPlaylist = androidx.datastore.preferences.protobuf.k1_2.a_5;
            moduleList[0] = valPlaylist;

            for (int y = 0; y < epgItems.size(); y++) {
                //separator entries are skipped
                if (!epgItems.get(y).getTitle().startsWith("####") && !epgItems.get(y).getTitle().startsWith("----")) {
                    moduleList[y + 1] = epgItems.get(y).toString();
                }
            }

            return moduleList;
        }

    }

    public static class GroupSelectFragment extends e0_2 {

        public ArrayList<String> groupNames;
        public int groupCount = 0;
        public int channelCount = 0;
        public String epgLink = "";

        @Override
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final j0_2.a_2 A() {

            groupCount = getArguments().getStringArrayList("arg.group.index").size();
            channelCount = getArguments().getInt("arg.chan.index");

            final String title = getString(R.string.setup_guidedstep_playlistmain_title);
            final String breadcrumb = getString(R.string.setup_guidedstep_results_breadcrumb);
            final String description = getString(R.string.setup_guidedstep_results_description, Integer.valueOf(channelCount), Integer.valueOf(groupCount));
            return new j0_2.a_2(title, description, breadcrumb, null);
        }

        @Override
        public final void x(ArrayList actions) {

            groupNames = getArguments().getStringArrayList("arg.group.index");
            epgLink = getArguments().getString("arg.epg.link");
            int servindex = getArguments().getInt("arg.idx.index");

            for (int i = 0; i < groupNames.size(); i++) {
                if (groupNames.get(i).trim().equals("")) continue;
                k0_2.a_2 moduleAction;

                //groups already active for the service start checked
                if (servindex != -1 && services.get(servindex).getActiveGroups() != null && services.get(servindex).getActiveGroups().size() > 0 && services.get(servindex).getActiveGroups().contains(groupNames.get(i).trim())) {
                    moduleAction = new k0_2.a_2(getActivity());
                    moduleAction.c = groupNames.get(i);
                    moduleAction.b(-1);
                    moduleAction.c(true);

                } else {
                    moduleAction = new k0_2.a_2(getActivity());
                    moduleAction.c = groupNames.get(i);
                    moduleAction.b(-1);
                    moduleAction.c(false);

                }

                actions.add(moduleAction.p());
            }
        }

        @Override
        public final void z(ArrayList actions) {

            k0_2.a_2 action = new k0_2.a_2(getActivity());
            action.b = 9;
            action.h(true);
            action.c = getString(R.string.save);
            android.support.v4.media.session.a_2.l(action, 9L, actions);
        }

        @Override
        public final void C(k0_2 result) {

            ArrayList<String> selectedModules = new ArrayList<>();

            try {
                selectedModules.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result.a == 9) {
                int ncounted = this.i.size();
                int servindex = getArguments().getInt("arg.idx.index");
                for (int i = 0; i < ncounted; i++) {
                    if (this.i.get(i).d()) {
                        try {

                            if (!selectedModules.contains(this.i.get(i).toString()))
                                selectedModules.add(this.i.get(i).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                //nothing checked means all groups
                if (ncounted > 0 && selectedModules.size() <= 0) {
                    for (int i = 0; i < ncounted; i++) {
                        try {
                            if (!selectedModules.contains(this.i.get(i).toString()))
                                selectedModules.add(this.i.get(i).toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                String serviceNamex;

                if (servindex > -1) {

                    if (services.get(servindex) != null && services.get(servindex).getActiveGroups() != null && services.get(servindex).getActiveGroups() != null) {
                        services.get(servindex).getActiveGroups().clear();
                    }
                    services.get(servindex).setActiveGroups(selectedModules);
                    if (epgLink.trim().length() > 0) {
                        if (epgLink.contains(",")) {
                            String[] _epg = epgLink.split(",");
                            if (_epg.length > 0) {
                                try {
                                    services.get(servindex).setEPG1(_epg[0]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    services.get(servindex).setEPG2(_epg[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    services.get(servindex).setEPG3(_epg[2]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    services.get(servindex).setEPG4(_epg[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            services.get(servindex).setEPG1(epgLink);
                        }
                    }
                    serviceNamex = services.get(servindex).getServiceName();
                    serviceStore.saveServices(services);

                    try {
                        services = serviceStore.loadServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    pendingService.setActiveGroups(selectedModules);

                    serviceNamex = pendingService.getServiceName();

                    if (epgLink.trim().length() > 0) {
                        if (epgLink.contains(",")) {
                            String[] _epg = epgLink.split(",");
                            if (_epg.length > 0) {
                                try {
                                    pendingService.setEPG1(_epg[0]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    pendingService.setEPG2(_epg[1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    pendingService.setEPG3(_epg[2]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    pendingService.setEPG4(_epg[3]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            pendingService.setEPG1(epgLink);
                        }
                    }

                    services.add(pendingService);
                    serviceStore.saveServices(services);

                    try {
                        services = serviceStore.loadServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                EpgXml.EpgXmlIndex playlistEpgXml = EpgXml.EpgXmlIndex.newInstance(servindex, serviceNamex);

                m(requireActivity().getSupportFragmentManager(), playlistEpgXml);

            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public final void x(ArrayList actions) {
        if (BuildFlags.fireTvBuild && !TvDeviceUtils.isAmazonFireTv()) {
            return;
        }
        ArrayList<k0_2> mainActions = new ArrayList<>(100);

        try {
            serviceStore = new IptvServiceLoader(getActivity());
            services = new ArrayList<IptvService>();
            services = serviceStore.loadServices();
        } catch (Exception e) {
            e.printStackTrace();
        }

        messageDialog = new ToastHelper(getActivity());

        licensed = PlayerSettings.isLicensed(getActivity());

        ArrayList<k0_2> actions0 = new ArrayList<>();

        errorFragment = new ErrorFragment();

        int _xplayer = PlayerSettings.getActiveServiceIndex(getActivity());

        if (!licensed) {
            k0_2.a_2 requiredInfo;
            int descriptionRes;
            if (BuildFlags.fireTvBuild && TvDeviceUtils.isAmazonFireTv()) {
                requiredInfo = new k0_2.a_2(getActivity());
                requiredInfo.b = 999;
                requiredInfo.c = "You are using Tunerly for FireTV Basic";
                descriptionRes = R.string.billing_one_playlist_desc_ftv;
            } else {
                requiredInfo = new k0_2.a_2(getActivity());
                requiredInfo.b = 999;
                requiredInfo.o(R.string.billing_one_playlist_title);
                descriptionRes = R.string.billing_one_playlist_desc;
            }
            requiredInfo.e(descriptionRes);
            requiredInfo.i();
            mainActions.add(requiredInfo.p());
        }

        //the Fire TV build only lists the service types already in use
        if (BuildFlags.fireTvBuild && TvDeviceUtils.isAmazonFireTv()) {
            hasPlaylist = false;
            hasXtream = false;
            hasMac = false;

            if (services.size() > 0) {
                for (int i = 0; i < services.size(); i++) {
                    if (services.get(i).getServiceType() == 1001) {
                        hasPlaylist = true;
                    }
                    if (services.get(i).getServiceType() == 1002) {
                        hasXtream = true;
                    }
                    if (services.get(i).getServiceType() == 1004) {
                        hasMac = true;
                    }
                }
            }
        }

        //Sub menu for m3u
        ArrayList<k0_2> actions3 = new ArrayList<>();
        k0_2.a_2 m3uModuleAction = new k0_2.a_2(getActivity());
        m3uModuleAction.b = 1006;
        m3uModuleAction.o(R.string.setup_guidedstep_playlistmain_option6);
        m3uModuleAction.d = "";
        m3uModuleAction.e(R.string.setup_guidedstep_playlistmain_option6desc);
        m3uModuleAction.n = actions3;
        k0_2 m3uParent = m3uModuleAction.p();

        actions3.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1006) {

                    String serviceUrl = services.get(i).getPlaylistUrl();
                    if (services.get(i).isHidden()) {
                        serviceUrl = "***************";
                    }

                    k0_2.a_2 m3uEditAction = new k0_2.a_2(getActivity());
                    m3uEditAction.b = 1026 + i;
                    m3uEditAction.c = services.get(i).getServiceName();
                    m3uEditAction.e = serviceUrl;
                    m3uEditAction.b(1);
                    m3uEditAction.c(i == _xplayer);
                    actions3.add(m3uEditAction.p());
                }
            }
        }

        k0_2.a_2 m3uNewAction = new k0_2.a_2(getActivity());
        m3uNewAction.b = 1016;
        m3uNewAction.o(R.string.add_new);
        m3uNewAction.e = "";
        m3uNewAction.g();
        m3uNewAction.h(services.size() < 1 || licensed);
        actions3.add(m3uNewAction.p());

        mainActions.add(m3uParent);

        //Sub menu for m3u urls
        k0_2.a_2 moduleAction = new k0_2.a_2(getActivity());
        moduleAction.b = 1001;
        moduleAction.o(R.string.setup_guidedstep_playlistmain_option1);
        moduleAction.d = "";
        moduleAction.e(R.string.setup_guidedstep_playlistmain_option1desc);
        moduleAction.n = actions0;
        k0_2 m3UrlParent = moduleAction.p();

        actions0.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1001) {

                    String serviceUrl = services.get(i).getPlaylistUrl();
                    if (services.get(i).isHidden()) {
                        serviceUrl = "***************";
                    }

                    k0_2.a_2 moduleEditAction = new k0_2.a_2(getActivity());
                    moduleEditAction.b = 1021 + i;
                    moduleEditAction.c = services.get(i).getServiceName();
                    moduleEditAction.e = serviceUrl;
                    moduleEditAction.b(1);
                    moduleEditAction.c(i == _xplayer);
                    actions0.add(moduleEditAction.p());
                }
            }
        }

        k0_2.a_2 newAction = new k0_2.a_2(getActivity());
        newAction.b = 1011;
        newAction.o(R.string.add_new);
        newAction.e = "";
        newAction.g();
        newAction.h(services.size() < 1 || licensed);
        actions0.add(newAction.p());

        if (hasPlaylist) mainActions.add(m3UrlParent);

        //Sub menu for xc codes module
        ArrayList<k0_2> actions1 = new ArrayList<>();
        k0_2.a_2 moduleAction2 = new k0_2.a_2(getActivity());
        moduleAction2.b = 1002;
        moduleAction2.o(R.string.setup_guidedstep_playlistmain_option2);
        moduleAction2.d = "";
        moduleAction2.e(R.string.setup_guidedstep_playlistmain_option2desc);
        moduleAction2.m(true);
        moduleAction2.n = actions1;
        k0_2 moduleAction2Parent = moduleAction2.p();

        actions1.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1002) {

                    String serviceUrl = services.get(i).getXcServerUrl();
                    if (services.get(i).isHidden()) {
                        serviceUrl = "***************";
                    }

                    k0_2.a_2 moduleEditAction2 = new k0_2.a_2(getActivity());
                    moduleEditAction2.b = 1022 + i;
                    moduleEditAction2.c = services.get(i).getServiceName();
                    moduleEditAction2.e = StringBuilders.concat(serviceUrl, "\n").append(services.get(i).getXcUsername()).toString();
                    moduleEditAction2.b(1);
                    moduleEditAction2.c(i == _xplayer);
                    actions1.add(moduleEditAction2.p());
                }
            }
        }

        k0_2.a_2 newAction2 = new k0_2.a_2(getActivity());
        newAction2.b = 1012;
        newAction2.o(R.string.add_new);
        newAction2.e = "";
        newAction2.g();
        newAction2.h(services.size() < 1 || licensed);
        actions1.add(newAction2.p());

        if (hasXtream) mainActions.add(moduleAction2Parent);

        //Sub menu for mac portals module
        ArrayList<k0_2> actions4 = new ArrayList<>();
        k0_2.a_2 moduleAction4 = new k0_2.a_2(getActivity());
        moduleAction4.b = 1004;
        moduleAction4.o(R.string.setup_guidedstep_playlistmain_option4);
        moduleAction4.d = "";
        moduleAction4.e(R.string.setup_guidedstep_playlistmain_option4desc);
        moduleAction4.m(true);
        moduleAction4.n = actions4;
        k0_2 moduleAction4Parent = moduleAction4.p();

        actions4.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1004) {

                    String serviceUrl = services.get(i).getMacPortalUrl();
                    if (services.get(i).isHidden()) {
                        serviceUrl = "***************";
                    }

                    k0_2.a_2 moduleEditAction4 = new k0_2.a_2(getActivity());
                    moduleEditAction4.b = 1024 + i;
                    moduleEditAction4.c = services.get(i).getServiceName();
                    moduleEditAction4.e = StringBuilders.concat(serviceUrl, "\n").append(services.get(i).getMacAddress()).toString();
                    moduleEditAction4.b(1);
                    moduleEditAction4.c(i == _xplayer);
                    actions4.add(moduleEditAction4.p());
                }
            }
        }

        k0_2.a_2 newAction4 = new k0_2.a_2(getActivity());
        newAction4.b = 1014;
        newAction4.o(R.string.add_new);
        newAction4.e = "";
        newAction4.g();
        newAction4.h(services.size() < 1 || licensed);
        actions4.add(newAction4.p());

        if (hasMac) mainActions.add(moduleAction4Parent);

        //Sub menu for Stalker module
        ArrayList<k0_2> actions2 = new ArrayList<>();
        k0_2.a_2 moduleAction3 = new k0_2.a_2(getActivity());
        moduleAction3.b = 1003;
        moduleAction3.o(R.string.setup_guidedstep_playlistmain_option3);
        moduleAction3.d = "";
        moduleAction3.e(R.string.setup_guidedstep_playlistmain_option3desc);
        moduleAction3.n = actions2;
        k0_2 moduleAction3Parent = moduleAction3.p();

        actions2.clear();
        if (services.size() > 0) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).getServiceType() == 1003) {

                    k0_2.a_2 moduleEditAction3 = new k0_2.a_2(getActivity());
                    moduleEditAction3.b = 1023 + i;
                    moduleEditAction3.c = services.get(i).getServiceName();
                    moduleEditAction3.e = services.get(i).getPlaylistUrl();
                    moduleEditAction3.b(1);
                    moduleEditAction3.c(i == _xplayer);
                    actions2.add(moduleEditAction3.p());
                }
            }
        }

        k0_2.a_2 newAction3 = new k0_2.a_2(getActivity());
        newAction3.b = 1013;
        newAction3.o(R.string.add_new);
        newAction3.e = "";
        newAction3.h(services.size() < 1 || licensed);
        newAction3.g();
        actions2.add(newAction3.p());

        mainActions.add(moduleAction3Parent);

        //Panel retrieve menu
        if (MacAddressUtil.getDeviceMacAddresses(getActivity()).length > 0) {
            macCode = MacAddressUtil.getDeviceMacAddresses(getActivity())[0];
        }

        ArrayList<k0_2> actions5 = new ArrayList<>();
        k0_2.a_2 cupdateAction = new k0_2.a_2(getActivity());
        cupdateAction.b = 1005;
        cupdateAction.o(R.string.setup_guidedstep_playlistmain_option5);
        cupdateAction.d = "";
        cupdateAction.e = getString(R.string.setup_guidedstep_playlistmain_option5desc, "http://iptv-panel.example/panel", macCode);
        cupdateAction.m(true);
        cupdateAction.n = actions5;
        k0_2 cloudParent = cupdateAction.p();

        actions5.clear();
        k0_2.a_2 updateAction = new k0_2.a_2(getActivity());
        updateAction.b = 1005;
        updateAction.o(R.string.setup_retrieve);
        updateAction.e = "TunerlyMAC: " + macCode;
        updateAction.h(services.size() < 1 || licensed);
        updateAction.g();
        actions5.add(updateAction.p());

        mainActions.add(cloudParent);

        actions.addAll(mainActions);

    }

    @Override
    public final void z(ArrayList actions) {
        k0_2.a_2 done = new k0_2.a_2(getActivity());
        done.b = 0;
        done.h(services.size() >= 1);
        done.c = getString(R.string.continue_txt);
        android.support.v4.media.session.a_2.l(done, 0L, actions);

    }

    @Override
    public final void C(k0_2 result) {

        //Next button pressed
        if (result.a == 0) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ContinueStep.ContinueFragment continueFragment = ContinueStep.ContinueFragment.newInstance(0, "");
                        m(requireActivity().getSupportFragmentManager(), continueFragment);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                errorFragment = new ErrorFragment();
                errorFragment.setMessage("Ooops! Please try again.");
                androidx.fragment.app.h0 fragmentManager = requireActivity().getSupportFragmentManager();
                androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(fragmentManager);
                fragmentTransaction.e(android.R.id.content, errorFragment, null);
                fragmentTransaction.c(null);
                fragmentTransaction.h();
            }
        }

    }

    @Override
    public final boolean H(k0_2 result) {
        e0_2 playlistFragment;
        if (result.d()) {
            //existing services are told apart by their name prefix
            String servicePrefix = result.c.toString().substring(0, 2);
            if (servicePrefix.startsWith("PL")) {
                playlistFragment = M3uEditFragment.newInstance(result.a);
            } else if (servicePrefix.startsWith("XC")) {
                playlistFragment = XtreamFragment.newInstance(result.a);
            } else if (servicePrefix.startsWith("LL")) {
                playlistFragment = new PlaylistFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("arg.db.index", result.a);
                playlistFragment.setArguments(bundle);
            } else if (servicePrefix.startsWith("MA")) {
                playlistFragment = MacPortalFragment.newInstance(result.a);
            } else if (servicePrefix.startsWith("HD")) {
                playlistFragment = new M3uFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("arg.db.index", result.a);
                playlistFragment.setArguments(bundle);
            } else if (servicePrefix.startsWith("JF")) {
                playlistFragment = new JsonPlaylistFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("arg.db.index", result.a);
                playlistFragment.setArguments(bundle);
            } else {
                return false;
            }
        }
        //add m3u url playlist
        else if (result.a == 1011) {
            playlistFragment = M3uEditFragment.newInstance(-1);
        }
        //add xtream code service
        else if (result.a == 1012) {
            playlistFragment = XtreamFragment.newInstance(-1);
        }
        //add mac module
        else if (result.a == 1014) {
            playlistFragment = MacPortalFragment.newInstance(-1);
        }
        //add stalker module
        else if (result.a == 1013) {
            playlistFragment = new PlaylistFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("arg.db.index", -1L);
            playlistFragment.setArguments(bundle);
        }
        //Panel retrieve is pressed here
        else if (result.a == 1005) {
            PanelFetchFragment panelFragment = new PanelFetchFragment();
            Bundle bundle = new Bundle();
            bundle.putString("arg.db.index", macCode);
            bundle.putInt("arg.service.index", 1005);
            panelFragment.setArguments(bundle);
            m(requireActivity().getSupportFragmentManager(), panelFragment);
            return false;
        }
        //add m3u custom playlist module
        else if (result.a == 1016) {
            playlistFragment = new M3uFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("arg.db.index", -1L);
            playlistFragment.setArguments(bundle);
        }
        //add json custom playlist module
        else if (result.a == 1017) {
            playlistFragment = new JsonPlaylistFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("arg.db.index", -1L);
            playlistFragment.setArguments(bundle);
        } else {
            return false;
        }
        m(requireActivity().getSupportFragmentManager(), playlistFragment);
        return false;
    }

    @Override
    public final void onResume() {

        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //rebind services here
        try {
            serviceStore = new IptvServiceLoader(getActivity());
            services = new ArrayList<IptvService>();
            services = serviceStore.loadServices();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            androidx.fragment.app.h0 fragmentManager = requireActivity().getSupportFragmentManager();
            androidx.fragment.app.a_2 fragmentTransaction = new androidx.fragment.app.a_2(fragmentManager);
            fragmentTransaction.j(this);
            fragmentTransaction.b(new androidx.fragment.app.p0_2.a_2(this, 7));
            fragmentTransaction.h();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final j0_2.a_2 A() {
        String title = getString(R.string.setup_guidedstep_playlistmain_title);
        String breadcrumb = getString(R.string.setup_guidedstep_playlistmain_breadcrumb);
        String description = getString(R.string.setup_guidedstep_playlistmain_description);
        if (BuildFlags.fireTvBuild && !TvDeviceUtils.isAmazonFireTv()) {
            description = "This version requires a Fire TV Device...";
            title = "WRONG DEVICE!";
        }
        return new j0_2.a_2(title, description, breadcrumb, null);
    }

    @Override
    public final int G() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static class PanelFetchFragment extends e0_2 {

        public static ErrorFragment messageFragment;

        public static ErrorFragment getMessageFragment() {
            return messageFragment;
        }

        public static void setMessageFragment(ErrorFragment _messageFragment) {
            messageFragment = _messageFragment;
        }

        @Override
        public final j0_2.a_2 A() {

            String title = getString(R.string.setup_guidedstep_playlistmain_option5);
            String breadcrumb = getString(R.string.process_retrieving);
            String description = getString(R.string.just_a_second);

            return new j0_2.a_2(title, description, breadcrumb, null);
        }

        @Override
        public final int G() {
            return R.style.Theme_Leanback_GuidedStep;
        }

        @Override
        public final void x(ArrayList actions) {

            getArguments().getString("arg.db.index");
            getArguments().getInt("arg.service.index");

            k0_2.a_2 irgAction = new k0_2.a_2(getActivity());
            irgAction.b = 1;
            irgAction.o(R.string.processing);
            irgAction.l();
            actions.add(irgAction.p());

        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            messageFragment = new ErrorFragment();
        }

        @Override
        public final void onStart() {

            super.onStart();

            panelReturned = false;
            getArguments().getInt("arg.service.index");
            String modeString = getArguments().getString("arg.db.index").toLowerCase();

            byte[] digest;

            try {
                digest = MessageDigest.getInstance("MD5").digest(modeString.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Huh, MD5 should be supported?", e);
            }

            StringBuilder hash = new StringBuilder(2 * digest.length);
            for (byte b : digest) {
                int i = b & 0xFF;
                if (i < 0x10) hash.append('0');
                hash.append(Integer.toHexString(i));
            }
            final String macHash = hash.toString();

            try {
                WebView webView = new WebView(getActivity());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setDomStorageEnabled(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public final void onPageFinished(WebView view, String url) {

                        if (isPanelReturned()) return;
                        super.onPageFinished(view, url);

                        //the panel request reuses the page's cookies and user agent
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptThirdPartyCookies(webView, true);
                        CookieManager.setAcceptFileSchemeCookies(true);
                        cookieManager.setAcceptCookie(true);

                        String uCookie = cookieManager.getCookie(view.getUrl());
                        final String userAgent = view.getSettings().getUserAgentString();
                        if (uCookie == null) {
                            uCookie = "";
                        }

                        okhttp3.a0_2.a_2 httpClient;
                        try {
                            httpClient = HttpClientFactory.getInstance().getClient(getActivity()).b();
                            httpClient.d(30L, TimeUnit.SECONDS);

                            try {
                                httpClient = (okhttp3.a0_2.a_2) AsyncTask2.runAsync(new ClientBuilderCallable(this)).getWithTimeout(10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            httpClient = null;
                        }

                        try {
                            if (httpClient == null) {
                                try {
                                    requireActivity().getSupportFragmentManager().P();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //cancel fetching
                                setMessageFragment(new ErrorFragment());
                                getMessageFragment().setMessage("001-" + getString(R.string.cosmipanel_error_nothing, "http://iptv-panel.example/panel"));

                                androidx.fragment.app.a_2 ufragmentTransaction = requireActivity().getSupportFragmentManager().e();
                                ufragmentTransaction.f(getMessageFragment());
                                ufragmentTransaction.c(null);
                                ufragmentTransaction.h();
                                return;
                            }

                            okhttp3.a0_2 client = httpClient.a();
                            okhttp3.s_2.a_2 formBuilder = new okhttp3.s_2.a_2();
                            formBuilder.a("m", macHash);

                            okhttp3.s_2 body = new okhttp3.s_2(formBuilder.b, formBuilder.c);

                            okhttp3.c0_2.a_2 requestB = new okhttp3.c0_2.a_2();
                            requestB.d("Host", "iptv-panel.example");
                            requestB.d("User-Agent", userAgent);
                            requestB.d("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            requestB.d("Origin", "http://iptv-panel.example");
                            requestB.d("Referer", "http://iptv-panel.example/panel/");
                            requestB.d("Cookie", uCookie);
                            requestB.f("http://iptv-panel.example/panel/get.php");
                            requestB.e("POST", body);
                            okhttp3.c0_2 request = requestB.b();

                            okhttp3.h0 response = (okhttp3.h0) AsyncTask2.runAsync(new ExecuteRequestCallable(client, request)).getWithTimeout(10);

                            try (okhttp3.h0 hresponse = response) {

                                if (hresponse.e() == 200) {

                                    String bodyResponse = hresponse.b().string();

                                    if (TextUtils.isEmpty(bodyResponse)) {
                                        try {
                                            requireActivity().getSupportFragmentManager().P();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        setMessageFragment(new ErrorFragment());
                                        getMessageFragment().setMessage("001-" + getString(R.string.cosmipanel_error_nothing, "http://iptv-panel.example/panel"));

                                        androidx.fragment.app.a_2 ufragmentTransaction = requireActivity().getSupportFragmentManager().e();
                                        ufragmentTransaction.f(getMessageFragment());
                                        ufragmentTransaction.c(null);
                                        ufragmentTransaction.h();
                                        return;
                                    }

                                    //prefixed responses are decoded before parsing
                                    if (bodyResponse.startsWith("NXZyRGZhNWYtJCLiQ")) {

                                        String mbuf = bodyResponse.substring(17);
                                        String rawbuf1 = androidx.activity.z.h0(0, mbuf);
                                        String rawbuf2 = androidx.activity.z.h0(100, mbuf);
                                        String rawbuf3 = mbuf.substring(200);
                                        String buf1 = new StringBuilder(rawbuf1).reverse().toString();
                                        String buf2 = new StringBuilder(rawbuf2).reverse().toString();
                                        String buf3 = new StringBuilder(rawbuf3).reverse().toString();
                                        mbuf = buf1 + buf2 + buf3;
                                        bodyResponse = AppUtils.decode(mbuf);
                                    } else if (bodyResponse.startsWith("ZyRGZhNWYtJCLiZXN")) {

                                        String mbuf = bodyResponse.substring(17);
                                        bodyResponse = AppUtils.decode(mbuf);

                                    }

                                    //type can be playlist, xtreamcodes, mac or error
                                    String type = new JSONObject(bodyResponse).getString("type");
                                    new JSONObject(bodyResponse).getString("macaddress");
                                    String addedon = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                                    String hidelink;
                                    String locklink;

                                    try {
                                        hidelink = new JSONObject(bodyResponse).getString("hidelink");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        hidelink = "";
                                    }
                                    try {
                                        locklink = new JSONObject(bodyResponse).getString("locklink");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        locklink = "";
                                    }

                                    if (type != null && type.trim().equalsIgnoreCase("error")) {
                                        try {
                                            requireActivity().getSupportFragmentManager().P();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        //cancel fetching
                                        setMessageFragment(new ErrorFragment());
                                        getMessageFragment().setMessage("002-" + getString(R.string.cosmipanel_error_nothing, "http://iptv-panel.example/panel"));

                                        androidx.fragment.app.a_2 ufragmentTransaction = requireActivity().getSupportFragmentManager().e();
                                        ufragmentTransaction.f(getMessageFragment());
                                        ufragmentTransaction.c(null);
                                        ufragmentTransaction.h();
                                        return;
                                    }

                                    markPanelReturned();

                                    String serviceName;
                                    String playlistLink;
                                    String epgLink1;
                                    String epgLink2;
                                    String epgLink3;
                                    String epgLink4;
                                    int serviceType;

                                    if (type != null && type.trim().equalsIgnoreCase("playlist")) {
                                        String listTag = new JSONObject(bodyResponse).getString("servicename");
                                        playlistLink = new JSONObject(bodyResponse).getString("playlistlink");
                                        epgLink1 = new JSONObject(bodyResponse).getString("epglink");
                                        epgLink2 = new JSONObject(bodyResponse).getString("epglink2");
                                        epgLink3 = new JSONObject(bodyResponse).getString("epglink3");
                                        epgLink4 = new JSONObject(bodyResponse).getString("epglink4");
                                        serviceName = "PL:" + listTag;
                                        serviceType = 1001;
                                    } else {
                                        serviceName = "";
                                        playlistLink = "";
                                        epgLink3 = "";
                                        epgLink4 = "";
                                        epgLink2 = "";
                                        epgLink1 = "";
                                        serviceType = -1;
                                    }

                                    String xcServer;
                                    String xcUsername;
                                    String xcPassword;
                                    if (type != null && type.trim().equalsIgnoreCase("xtreamcodes")) {
                                        String listTag = new JSONObject(bodyResponse).getString("servicename");
                                        xcServer = new JSONObject(bodyResponse).getString("xcserver");
                                        xcUsername = new JSONObject(bodyResponse).getString("xcusername");
                                        xcPassword = new JSONObject(bodyResponse).getString("xcpassword");
                                        serviceName = "XC:" + listTag;
                                        serviceType = 1002;
                                    } else {
                                        xcUsername = "";
                                        xcServer = "";
                                        xcPassword = "";
                                    }

                                    String macServer;
                                    String macAddress;
                                    if (type != null && type.trim().equalsIgnoreCase("mac")) {
                                        String listTag = new JSONObject(bodyResponse).getString("servicename");
                                        macServer = new JSONObject(bodyResponse).getString("macserver");
                                        macAddress = new JSONObject(bodyResponse).getString("virtmacaddress");
                                        epgLink1 = new JSONObject(bodyResponse).getString("epglink");
                                        serviceName = "MAC:" + listTag;
                                        serviceType = 1004;
                                    } else {
                                        macServer = "";
                                        macAddress = "";
                                    }

                                    if (serviceType > -1 && !TextUtils.isEmpty(serviceName)) {

                                        try {
                                            setServices(getServiceStore().loadServices());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        //duplicate names get a suffix, duplicate services are refused
                                        boolean duplicate = false;

                                        for (int i = 0; i < getServices().size(); i++) {

                                            if (getServices().get(i) != null && ((IptvService) getServices().get(i)).getServiceName().equalsIgnoreCase(serviceName)) {
                                                serviceName = serviceName + "_" + addedon;
                                            }

                                            if ((getServices().get(i) != null && serviceType == 1001 && ((IptvService) getServices().get(i)).getServiceType() == serviceType && ((IptvService) getServices().get(i)).getPlaylistUrl().equalsIgnoreCase(playlistLink))
                                                    || (getServices().get(i) != null && serviceType == 1002 && ((IptvService) getServices().get(i)).getServiceType() == serviceType && ((IptvService) getServices().get(i)).getXcServerUrl().equalsIgnoreCase(xcServer) && ((IptvService) getServices().get(i)).getXcUsername().equalsIgnoreCase(xcUsername) && ((IptvService) getServices().get(i)).getXcPassword().equalsIgnoreCase(xcPassword))
                                                    || (getServices().get(i) != null && serviceType == 1004 && ((IptvService) getServices().get(i)).getServiceType() == serviceType && ((IptvService) getServices().get(i)).getMacPortalUrl().equalsIgnoreCase(macServer) && ((IptvService) getServices().get(i)).getMacAddress().equalsIgnoreCase(macAddress))) {
                                                duplicate = true;
                                                break;
                                            }
                                        }

                                        if (duplicate) {

                                            try {
                                                requireActivity().getSupportFragmentManager().P();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            //cancel saving
                                            setMessageFragment(new ErrorFragment());
                                            getMessageFragment().setMessage(getString(R.string.cosmipanel_error_duplicate));

                                            androidx.fragment.app.a_2 ufragmentTransaction = requireActivity().getSupportFragmentManager().e();
                                            ufragmentTransaction.f(getMessageFragment());
                                            ufragmentTransaction.c(null);
                                            ufragmentTransaction.h();

                                            return;
                                        }

                                        setPendingService(new IptvService(serviceType, serviceName));

                                        if (serviceType == 1001) {

                                            getPendingService().setPlaylistUrl(playlistLink);
                                            if (!TextUtils.isEmpty(epgLink1))
                                                getPendingService().setEPG1(epgLink1);
                                            if (!TextUtils.isEmpty(epgLink2))
                                                getPendingService().setEPG2(epgLink2);
                                            if (!TextUtils.isEmpty(epgLink3))
                                                getPendingService().setEPG3(epgLink3);
                                            if (!TextUtils.isEmpty(epgLink4))
                                                getPendingService().setEPG4(epgLink4);

                                            if (!TextUtils.isEmpty(locklink) && locklink.equalsIgnoreCase("on"))
                                                getPendingService().setLocked(1);
                                            if (!TextUtils.isEmpty(hidelink) && hidelink.equalsIgnoreCase("on"))
                                                getPendingService().setHidden(1);

                                        }
                                        if (serviceType == 1002) {

                                            getPendingService().setXcServerUrl(xcServer);
                                            getPendingService().setXcUsername(xcUsername);
                                            getPendingService().setXcPassword(xcPassword);

                                            if (!TextUtils.isEmpty(locklink) && locklink.equalsIgnoreCase("on"))
                                                getPendingService().setLocked(1);
                                            if (!TextUtils.isEmpty(hidelink) && hidelink.equalsIgnoreCase("on"))
                                                getPendingService().setHidden(1);

                                        }
                                        if (serviceType == 1004) {

                                            getPendingService().setMacPortalUrl(macServer);
                                            getPendingService().setMacAddress(macAddress);
                                            if (!TextUtils.isEmpty(epgLink1))
                                                getPendingService().setEPG2(epgLink1);

                                            if (!TextUtils.isEmpty(locklink) && locklink.equalsIgnoreCase("on"))
                                                getPendingService().setLocked(1);
                                            if (!TextUtils.isEmpty(hidelink) && hidelink.equalsIgnoreCase("on"))
                                                getPendingService().setHidden(1);

                                        }

                                        getServices().add(getPendingService());
                                        getServiceStore().saveServices(getServices());
                                        getServices().clear();
                                        try {
                                            setServices(getServiceStore().loadServices());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        //open the editor of the newly stored service
                                        for (int i = 0; i < getServices().size(); i++) {

                                            e0_2 targetFragment;

                                            if (getServices().get(i) != null && serviceType == 1001 && ((IptvService) getServices().get(i)).getServiceType() == 1001 && ((IptvService) getServices().get(i)).getPlaylistUrl().equalsIgnoreCase(playlistLink)) {

                                                requireActivity().getSupportFragmentManager().P();
                                                targetFragment = M3uEditFragment.newInstance(i + 1021);

                                            } else if (getServices().get(i) != null && serviceType == 1002 && ((IptvService) getServices().get(i)).getServiceType() == 1002 && ((IptvService) getServices().get(i)).getXcServerUrl().equalsIgnoreCase(xcServer) && ((IptvService) getServices().get(i)).getXcUsername().equalsIgnoreCase(xcUsername) && ((IptvService) getServices().get(i)).getXcPassword().equalsIgnoreCase(xcPassword)) {

                                                requireActivity().getSupportFragmentManager().P();
                                                targetFragment = XtreamFragment.newInstance(i + 1022);

                                            } else if (getServices().get(i) != null && serviceType == 1004 && ((IptvService) getServices().get(i)).getServiceType() == 1004 && ((IptvService) getServices().get(i)).getMacPortalUrl().equalsIgnoreCase(macServer) && ((IptvService) getServices().get(i)).getMacAddress().equalsIgnoreCase(macAddress)) {

                                                requireActivity().getSupportFragmentManager().P();
                                                targetFragment = MacPortalFragment.newInstance(i + 1024);

                                            } else {
                                                continue;
                                            }

                                            m(requireActivity().getSupportFragmentManager(), targetFragment);
                                            break;
                                        }
                                    }

                                } else {

                                    try {
                                        requireActivity().getSupportFragmentManager().P();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    //cancel fetching
                                    setMessageFragment(new ErrorFragment());
                                    getMessageFragment().setMessage(getString(R.string.cosmipanel_error_errorcode, Integer.valueOf(hresponse.e())));

                                    androidx.fragment.app.a_2 ufragmentTransaction = requireActivity().getSupportFragmentManager().e();
                                    ufragmentTransaction.f(getMessageFragment());
                                    ufragmentTransaction.c(null);
                                    ufragmentTransaction.h();

                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                            try {
                                requireActivity().getSupportFragmentManager().P();
                            } catch (Exception ep) {
                                ep.printStackTrace();
                            }

                            //cancel fetching
                            try {
                                setMessageFragment(new ErrorFragment());
                                getMessageFragment().setMessage(getString(R.string.cosmipanel_error_connect));

                                androidx.fragment.app.a_2 ufragmentTransaction = requireActivity().getSupportFragmentManager().e();
                                ufragmentTransaction.f(getMessageFragment());
                                ufragmentTransaction.c(null);
                                ufragmentTransaction.h();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (!panelReturned) {
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    @Override
                    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        try {
                            Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    @TargetApi(23)
                    public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                        try {
                            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

                webView.loadUrl("http://iptv-panel.example/panel");
                return;

            } catch (Exception e) {
                e.printStackTrace();

                try {
                    requireActivity().getSupportFragmentManager().P();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //cancel fetching
                messageFragment = new ErrorFragment();
                messageFragment.setMessage(getString(R.string.cosmipanel_error_connect));

                androidx.fragment.app.h0 fragmentManager = requireActivity().getSupportFragmentManager();
                androidx.fragment.app.a_2 ufragmentTransaction = new androidx.fragment.app.a_2(fragmentManager);
                ufragmentTransaction.e(android.R.id.content, messageFragment, null);
                ufragmentTransaction.c(null);
                ufragmentTransaction.h();
            }

        }

        @Override
        public final androidx.leanback.widget.q0_2 y() {
            return new ProgressActionPresenter();
        }

    }

}
