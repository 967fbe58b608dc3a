/*
 * Keeps license, trial and premium state in static flags and uses them to pick the header tier and
 * the trial note. Premium state is read from PrefsHelper synchronously in onCreate, onResume,
 * onCreateGuidance and onCreateActions. License, trial-expiry and premium state are also read on a
 * new background thread started from onCreate and onResume. Device checks and PrefsHelper settings
 * decide which actions are added. A click either starts an activity, runs work inline or on a
 * thread and then returns, or picks a guided step fragment that the single add call at the end of
 * onGuidedActionClicked pushes.
 */
package app.playlist;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.billing.BillingManager;
import app.billing.BillingSetupListener;
import app.billing.PremiumManager;
import tvcontract.ChannelUriHelper;
import app.config.BuildFlags;
import network.HttpClientFactory;
import app.iap.SkuLoader;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.json.JsonUtils;
import app.rating.RatingHelper;
import app.recording.RecordingSync;
import app.wellafen.TvDeviceUtils;
import com.amazon.device.iap.PurchasingService;
import com.solrorio.tuner.activities.AboutActivity;
import com.solrorio.tuner.activities.OtherSettingsActivity;
import com.solrorio.tuner.amazon.iap.subscription.SubscriptionMainActivity;
import com.solrorio.tuner.auth.AuthenticationActivity;
import com.solrorio.tuner.backup.BackupActivity;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.EpgParser;
import com.solrorio.tuner.util.PlaylistLoader;
import com.solrorio.tuner.util.ProgramDatabase;
import com.solrorio.tuner.util.StorageManager;
import com.solrorio.tuner.util.TvUtils;
import com.solrorio.tuner.vod.VodMainActivity;
import com.solrorio.tv.R;

import discovery.ServerDiscovery;
import app.iptv.JellyfinClient;
import app.iptv.ProgramLoader;
import app.json.HdHomeRunManager;
import app.json.PortalClient;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import org.jellyfin.sdk.model.api.AuthenticationResult;
import org.jellyfin.sdk.model.api.BaseItemDto;
import org.jellyfin.sdk.model.api.ImageType;
import org.jellyfin.sdk.model.api.PlaybackInfoResponse;
import org.jellyfin.sdk.model.api.SeriesTimerInfoDto;
import org.jellyfin.sdk.model.api.ServerDiscoveryInfo;
import org.jellyfin.sdk.model.api.TimerInfoDto;

/**
 * Main menu as a leanback guided step. onCreateGuidance builds the header, onCreateActions builds
 * the action list, and onGuidedActionClicked handles clicks by action id. The license and premium flags are static, so every instance, and
 * any other class that reads them, shares one copy.
 */
public class MainMenuFragment extends GuidedStepSupportFragment implements PremiumManager.PremiumListener {

    public final PlaylistLoader fileHelper = PlaylistLoader.getInstance();
    /**
     * Starts true and stays true only until a refresh thread from onCreate or onResume runs, which
     * sets it to false for the rest of the process. Until then the breadcrumb can read as trial
     * and the trial note can appear, once the other conditions hold.
     */
    public static boolean isTrial = true;
    /**
     * isPremium and isPremiumSubscription start false as Java defaults and are overwritten from
     * PrefsHelper before the header is built. isLicensed and isTrialExpired change only on the
     * refresh threads.
     */
    public static boolean isTrialExpired = false, isLicensed = false, isPremium, isPremiumSubscription;

    /**
     * onGuidedActionClicked dispatches on these values, so each id must stay distinct from every other one,
     * including those declared below.
     */
    private static final int MENU_ITEM_SOURCE = 1001;
    private static final int MENU_ITEM_EPG = 1002;
    private static final int MENU_ITEM_SOURCE_NEW = 1003;
    private static final int MENU_ITEM_OTHER_SETTINGS = 1004;
    private static final int MENU_ITEM_TIMESHIFT = 1005;
    private static final int MENU_ITEM_DVR = 1006;
    private static final int MENU_ITEM_ADVANCED_OPTIONS = 1007;
    private static final int MENU_ITEM_ACTIVATION = 1234;
    private static final int MENU_ITEM_ABOUT = 1009;
    private static final int MENU_ITEM_LIVETV = 1236;
    private static final int MENU_ITEM_CONTRIBUTE = 1235;
    private static final int MENU_ITEM_VOD = 1238;
    private static final int MENU_ITEM_YOUTUBE = 1237;
    private static final int MENU_ITEM_CONTACT = 1239;

    private static final int MENU_ITEM_DISCOVERY = 92151;
    private static final double MENU_ITEM_LOAD_EPG = 1923.123;
    private static final int MENU_ITEM_LOAD_RECORDINGS = 9112;
    private static final int MENU_ITEM_AUTHENTICATION = 9113;
    private static final int MENU_ITEM_PREMIUM = 9212;
    private static final int MENU_ITEM_PREMIUMSUB = 9213;
    private static final int MENU_ITEM_DEVICE_INFO = 923;
    private static final int MENU_ITEM_CLEAR_PROGRAMS = 92152;
    private static final int MENU_ITEM_BACKUP = 92153;
    private static final int MENU_ITEM_PORTAL_SERIES = 92311;

    private static final int MENU_ITEM_JELLYFIN = 92154;
    private static final int MENU_ITEM_LOAD_PROGRAMS = 9215;
    private static final int MENU_ITEM_LOAD_SERIES_TIMERS = 92155;
    private static final int MENU_ITEM_LOAD_RECORDING = 921543;

    private static final int MENU_ITEM_PORTAL_TEST = 92159;

    /**
     * Appends one action whose id is tag. Clicks reach onGuidedActionClicked, which returns without doing anything
     * for an id that no branch there matches.
     */
    public static void addMenuItem(List<GuidedAction> menuItems, FragmentActivity context, long tag, String title, String description) {
        GuidedAction.Builder menuMainCatgBuilder = new GuidedAction.Builder(context);
        // tag is a long, so the int id constants widen to it unchanged and getId returns the same
        // number for the == tests in onGuidedActionClicked.
        menuMainCatgBuilder.id(tag);
        menuMainCatgBuilder.title(title);
        menuMainCatgBuilder.description(description);
        // Long texts, such as the version line built for the about item, wrap over several lines
        // instead of being cut to one.
        menuMainCatgBuilder.multilineDescription(true);
        // hasNext shows the marker for an action that leads elsewhere. editable(false) makes a
        // click go to onGuidedActionClicked rather than into title editing.
        menuMainCatgBuilder.hasNext(true);
        menuMainCatgBuilder.enabled(true);
        menuMainCatgBuilder.editable(false);
        menuItems.add(menuMainCatgBuilder.build());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        // Read again here because the guidance can be built before the background refresh started
        // in onCreate has finished.
        isPremium = PrefsHelper.isPremium(this.getActivity());
        isPremiumSubscription = PrefsHelper.isPremiumSubscription(this.getActivity());

        String title = getString(R.string.setup_guidedstep_mainmenu_title);
        String breadcrumb;
        // Tiers are checked in a fixed order: premium, then subscription, then trial. With
        // isPremium and isPremiumSubscription both true the tier is Premium. With both false and
        // isTrial true it is Basic + Trial.
        if(isPremium){
            // Premium users start a billing client connection with a listener that holds the same
            // BillingManager. Nothing here waits for that connection, so the breadcrumb is set
            // straight away.
            BillingManager appUtils = new BillingManager(this.getActivity());
            BillingSetupListener setupListener = new BillingSetupListener(appUtils);
            appUtils.billingClient.startConnection(setupListener);
            breadcrumb = "Premium";
        }
        else if(isPremiumSubscription){
            breadcrumb = "Premium Subscription";
        }
        else if(isTrial)
            breadcrumb = "Basic + Trial";
        else
            breadcrumb = "Basic";
        String description = getString(R.string.setup_guidedstep_mainmenu_description);

        // The two halves differ only in the isAmazonFireTv result, so the test reduces to
        // BuildFlags.fireTvOnly alone. Such builds put a fixed prefix before the tier, and other
        // builds format the tier into the breadcrumb string resource.
        if(BuildFlags.fireTvOnly && TvDeviceUtils.isAmazonFireTv() || (BuildFlags.fireTvOnly && !TvDeviceUtils.isAmazonFireTv()))
            breadcrumb = "ExampleTV for FireTV " + breadcrumb;
        else
            breadcrumb = getString(R.string.setup_guidedstep_mainmenu_breadcrumb,breadcrumb);

        // Same condition as the early return in onCreateActions, so on such a device the screen shows only
        // this warning and no actions.
        if(BuildFlags.fireTvOnly && !TvDeviceUtils.isAmazonFireTv()) {
            title = "WRONG DEVICE!";
            description = "This version requires a Fire TV Device...";
        }

        // The note is appended only while all three hold: not licensed, trial not expired, and
        // isTrial still true. The last stops holding once a refresh thread has run.
        if(!isLicensed && !isTrialExpired && isTrial)
            description += "\n\n(DVR features will stop after the trial period)";

        Drawable iconDrawable = null;
        // Any failure loading the icon is only printed, and the guidance is then built with a null
        // icon.
        try {
            iconDrawable = getActivity().getDrawable(R.drawable.ic_live_tv_white_48dp);
        } catch(Exception e){
            e.printStackTrace();
        }

        return new GuidanceStylist.Guidance(title, description, breadcrumb, iconDrawable);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {

        if(BuildFlags.fireTvOnly && !TvDeviceUtils.isAmazonFireTv()) return;

        IptvServiceLoader IP = new IptvServiceLoader(getActivity());
        IP.load();

        isPremium = PrefsHelper.isPremium(this.getActivity());
        isPremiumSubscription = PrefsHelper.isPremiumSubscription(this.getActivity());

        // Actions are shown in the order they are added here, so the source item comes first.
        addMenuItem(actions, getActivity(), MENU_ITEM_SOURCE,
                getResources().getString(R.string.setup_guidedstep_mainmenu_option1),
                getResources().getString(R.string.setup_guidedstep_mainmenu_option1desc));

        // The media item appears only when one of the two TvUtils service checks passes. Its
        // description joins the catch-up, movies and series labels with slashes.
        if(TvUtils.hasType1004Service(getActivity()) || TvUtils.hasType1002Service(getActivity())) {
            String desc = getResources().getString(R.string.vod_wiz_catchup) + "/" +
                    getResources().getString(R.string.vod_wiz_movies) + "/" +
                    getResources().getString(R.string.vod_wiz_series);
            addMenuItem(actions, getActivity(), MENU_ITEM_VOD,
                    getResources().getString(R.string.vod),
                    desc);
        }

        addMenuItem(actions, getActivity(), MENU_ITEM_TIMESHIFT,
                getResources().getString(R.string.setup_guidedstep_mainmenu_option5),
                getResources().getString(R.string.setup_guidedstep_mainmenu_option5desc));

        String desc = getResources().getString(R.string.setup_guidedstep_mainmenu_option6desc);
        addMenuItem(actions, getActivity(), MENU_ITEM_DVR,
                getResources().getString(R.string.setup_guidedstep_mainmenu_option6),
                desc);

        addMenuItem(actions, getActivity(), MENU_ITEM_OTHER_SETTINGS,
                getResources().getString(R.string.setup_guidedstep_mainmenu_option4),
                getResources().getString(R.string.setup_guidedstep_mainmenu_option4desc));

        addMenuItem(actions, getActivity(), MENU_ITEM_ADVANCED_OPTIONS,
                getResources().getString(R.string.setup_guidedstep_advanced_options_title),
                getResources().getString(R.string.setup_guidedstep_advanced_options_description));

        // init is called before getUserAgent. The user agent becomes the first of five arguments
        // formatted into the version string, followed by manufacturer, model, API level and
        // release name.
        HttpClientFactory.init();
        String version = HttpClientFactory.getUserAgent(this.getContext());
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int apiLevel = Build.VERSION.SDK_INT;
        String androidVersion = Build.VERSION.RELEASE;
        String desc2 = getResources().getString(R.string.version, version, manufacturer, model, apiLevel, androidVersion);
        String title = getResources().getString(R.string.about_text);
        addMenuItem(actions, getActivity(), MENU_ITEM_ABOUT, title, desc2);

        // Hidden when isAmazonFireTv reports true or when PrefsHelper has contribution turned off.
        // The title and desc2 variables from the about item are reused for it.
        if(!TvDeviceUtils.isAmazonFireTv() && PrefsHelper.isContributionEnabled(getActivity())) {
            title = getResources().getString(R.string.setup_menu_contribution_title);
            desc2 = getResources().getString(R.string.setup_menu_contribution_desc);
            addMenuItem(actions, getActivity(), MENU_ITEM_CONTRIBUTE, title, desc2);
        }

        String contactTitle = getResources().getString(R.string.contact_us_button);
        // Built with the builder's defaults instead of through addMenuItem. Its id is the one that
        // onGuidedActionClicked matches to open the contact dialog.
        GuidedAction contactAction = new GuidedAction.Builder(getActivity())
                .id(MENU_ITEM_CONTACT)
                .title(contactTitle)
                .description("https://www.reddit.com/r/ExampleTv/")
                .build();
        // Added after the about and contribution items, so the contact entry is always last in the
        // list.
        actions.add(contactAction);

        // On devices that isTvDevice does not report as a TV, the rating prompt may appear each
        // time the actions are built. Whether it shows is up to showIfNeeded.
        if(!TvDeviceUtils.isTvDevice(getActivity()))
            RatingHelper.showIfNeeded(this.getActivity());

    }

    @Override
    public int onProvideTheme() {
        return R.style.Theme_Leanback_GuidedStep;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Only branches that push a new guided step set this, and every other branch returns. So
        // when control reaches the add call at the end, fragment is never null.
        GuidedStepSupportFragment fragment = null;

        if(action.getId() == MENU_ITEM_SOURCE) {
            isExpanded();
            fragment = new ServiceActivateFragment();
        }
        else if(action.getId() == MENU_ITEM_ABOUT) {
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
            return;
        }
        else if(action.getId() == MENU_ITEM_SOURCE_NEW) {
            fragment = new PlaylistSetupFragment2();
        }
        else if(action.getId() == MENU_ITEM_EPG) {
            fragment = new EpgSourceFragment();
        }
        else if(action.getId() == MENU_ITEM_VOD) {
            Intent intent = new Intent(getActivity(), VodMainActivity.class);
            startActivity(intent);

            return;
        }
        else if(action.getId() == MENU_ITEM_CONTRIBUTE) {
            fragment = new ContributeFragment();
        }
        else if(action.getId() == MENU_ITEM_OTHER_SETTINGS) {
            Intent intent = new Intent(getActivity(), OtherSettingsActivity.class);
            startActivity(intent);
            return;
        }
        else if(action.getId() == MENU_ITEM_ADVANCED_OPTIONS) {
            fragment = new AdvancedOptionsFragment();
        }
        else if(action.getId() == MENU_ITEM_ACTIVATION) {
            fragment = new PremiumFragment();
        }
        else if(action.getId() == MENU_ITEM_TIMESHIFT) {
            fragment = new TimeshiftSettingsFragment();
        }
        else if(action.getId() == MENU_ITEM_DVR) {
            fragment = new DvrSetupFragment();
        }
        else if(action.getId() == MENU_ITEM_LIVETV) {
            // Target choice: if isGalmetixTvInstalled is true, that app's main activity. Otherwise,
            // when isGoogleTvInstalled is false, the channel URL from preferences is used as the
            // data; when it is true, that app's activity is used.
            Intent intent = new Intent(Intent.ACTION_VIEW, ChannelUriHelper.Channels.CONTENT_URI);
            if (TvUtils.isGalmetixTvInstalled(getActivity())) {
                intent.setClassName("com.solrorio.tv", "com.solrorio.tv.MainActivity");
            } else {
                if (!TvUtils.isGoogleTvInstalled(getActivity())) {
                    Uri uri = ChannelUriHelper.buildChannelsUriForInput(PrefsHelper.getChannelUrl());
                    intent.setData(uri);
                }
                else
                    intent.setClassName("com.google.android.tv", "com.android.tv.MainActivity");
            }

            // If no activity handles the intent, startActivity throws and a short toast is shown
            // instead.
            try {
                startActivity(intent);
            }
            catch (Exception e){
                Toast.makeText(getActivity(), R.string.no_live_channels, Toast.LENGTH_SHORT).show();
            }

            // The host activity is finished after either outcome, so the menu closes even when
            // only the toast was shown.
            getActivity().finish();
            return;
        }
        else if(action.getId() == MENU_ITEM_CONTACT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            String mTitle = getActivity().getString(R.string.contact_us_title);
            String mMessage = getActivity().getString(R.string.contact_us_message);
            builder.setTitle(mTitle);
            builder.setMessage(mMessage);

            // A null listener makes OK simply dismiss the dialog.
            builder.setPositiveButton("OK", null);
            builder.show();
            return;
        }
        else if(action.getId() == MENU_ITEM_YOUTUBE) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));

            try {
                // Fails when nothing on the device can open the link, in which case the toast is
                // shown.
                startActivity(intent);
            }
            catch (Exception e) {
                Toast.makeText(getActivity(), "Youtube App is not installed", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        else if(action.getId() == MENU_ITEM_PORTAL_TEST) {

            // Runs the portal calls on a new thread so the click handler returns at once.
            new Thread(){
                @Override
                public void run() {
                    PortalClient portalClient = PortalClient.getInstance();
                    // endpointRetried is static on PortalClient and shared by all its users. When
                    // it is set, this thread waits 2000 ms, then clears it before configuring the
                    // server and logging in.
                    if(PortalClient.endpointRetried) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    PortalClient.endpointRetried = false;

                    portalClient.setServer("http://portal1.example:80" + "/c/", "00:1A:79:00:00:01");
                    // The device time zone ID, such as Europe/London, is stored on the client
                    // before login is called.
                    portalClient.timezone = TimeZone.getDefault().getID();
                    portalClient.login(getActivity());
                    portalClient.getAllChannelsJson();
                }
            }.start();
            return;
        }
        else if(action.getId() == MENU_ITEM_JELLYFIN) {
            // Login comes first, then ProgramLoader builds programs through the same client. Any
            // exception ends the branch with its message in a toast.
            try {
                JellyfinClient jellyfinClient = new JellyfinClient(getActivity(), "http://192.168.1.30:8096");
                jellyfinClient.loginForResult("demo_user", "PASSWORD_PLACEHOLDER");
                new ProgramLoader(getActivity(), jellyfinClient).buildPrograms();
            }
            catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        else if(action.getId() == MENU_ITEM_LOAD_PROGRAMS) {
            JellyfinClient testJC = new JellyfinClient(getActivity(), "http://192.168.1.30:8096");
            // A failed login is swallowed and the lookups below still run. Each lookup sits in its
            // own try block, so a failure in one is printed and the next still runs.
            try {
                AuthenticationResult testUser = testJC.loginForResult("demo_user", "PASSWORD_PLACEHOLDER");
                Objects.toString(testUser.getUser().getId());
                testUser.getAccessToken();
            }
            catch (Exception e) {
            }

            try {
                throw new NullPointerException();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            try {
                PlaybackInfoResponse info3 = testJC.getPlaybackInfo(UUID.fromString("6d1a530b-0548-0b3b-2806-0f4631452052"));
                // Only the first media source is read, so a response with no sources throws an
                // index error that the catch prints.
                String url = info3.getMediaSources().get(0).getPath();
                String hdrs = Objects.toString(info3.getMediaSources().get(0).getRequiredHttpHeaders());
                List<String> l = Arrays.asList(JsonUtils.toJson(info3).split(","));
                for (int j = 0; j < l.size(); j++) {
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // items stays null if getPrograms2 throws, and the getItem block below then fails on
            // items.get(20) and only prints. Index 20 also needs at least 21 items, or both blocks
            // fail with an index error.
            List<BaseItemDto> items = null;
            try {
                items = testJC.getPrograms2(UUID.fromString("dd7bedfc-e987-7973-a734-00f011903000"));
                List<String> l = Arrays.asList(JsonUtils.toJson(items.get(20)).split(","));
                for (int j = 0; j < l.size(); j++) {
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                List<String> l = Arrays.asList(JsonUtils.toJson(testJC.getItem(items.get(20).getId())).split(","));
                for (int j = 0; j < l.size(); j++) {
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else if (action.getId() == MENU_ITEM_LOAD_SERIES_TIMERS) {
            // Two levels of handling: a failure creating the client or logging in shows a toast,
            // while a listing failure is only printed. A failure in getSeriesTimers2 skips
            // getTimers2 as well.
            try {
                JellyfinClient testJC = new JellyfinClient(getActivity(), "http://10.1.69.207:8096");
                testJC.loginForResult("demo_user", "PASSWORD_PLACEHOLDER");

                try {
                    List<SeriesTimerInfoDto> series = testJC.getSeriesTimers2();
                    if (series.size() > 0) {
                        for (SeriesTimerInfoDto item : series) {
                            String json = JsonUtils.toJson(item);
                            List<String> l = Arrays.asList(json.split(","));
                            for (int j = 0; j < l.size(); j++) {
                            }
                        }
                    }

                    List<TimerInfoDto> timers = testJC.getTimers2();
                    if (timers.size() > 0) {
                        for (TimerInfoDto item : timers) {
                            String json = JsonUtils.toJson(item);
                            List<String> l = Arrays.asList(json.split(","));
                            for (int j = 0; j < l.size(); j++) {
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        else if(action.getId() == MENU_ITEM_LOAD_RECORDING) {
            JellyfinClient jc = new JellyfinClient(getActivity(), "http://192.168.1.30:8096");
            // Every exception in this branch, login included, is swallowed with no log or toast.
            try {
                AuthenticationResult logonResult = jc.loginForResult("demo_user", "PASSWORD_PLACEHOLDER");

                String userIdString = Objects.toString(logonResult.getUser().getId());
                String token = logonResult.getAccessToken();

                ProgramLoader pl = new ProgramLoader(getActivity(), jc);
                ArrayList<BaseItemDto> recordings = pl.fetchRecordings();
                // Only the first recording is examined field by field. The loop after it then
                // fetches each recording again through getItem.
                if (recordings.size() > 0) {
                    String id = Objects.toString(recordings.get(0).getId());
                    String name = recordings.get(0).getName();
                    String imageTag = recordings.get(0).getImageTags().get(ImageType.PRIMARY);
                    String air_date = Objects.toString(recordings.get(0).getPremiereDate());
                    Boolean isSeries = recordings.get(0).isSeries();
                    String type = Objects.toString(recordings.get(0).getType());
                    String seriesPrimaryImageTag = recordings.get(0).getSeriesPrimaryImageTag();
                    String seriesName = recordings.get(0).getSeriesName();
                    String seasonNo = recordings.get(0).getSeasonName();
                    String episodeTitle = recordings.get(0).getEpisodeTitle();
                    String itemId = Objects.toString(recordings.get(0).getSeasonId());
                    String description = recordings.get(0).getOverview();

                    BaseItemDto i = jc.getItem(recordings.get(0).getId());
                    jc.getRecordingUrl(recordings.get(0).getId().toString());
                    jc.getHlsStreamUrl(i);

                    for( BaseItemDto y : recordings) {
                        List<String> l = Arrays.asList(JsonUtils.toJson(jc.getItem(y.getId())).split(","));
                        for (int j = 0; j < l.size(); j++) {
                        }
                    }
                }
            } catch (Exception jex) {
            }
            return;
        }
        else if(action.getId() == MENU_ITEM_LOAD_RECORDINGS) {
            try {
                FragmentActivity activity = getActivity();
                // Storage information is loaded on first use only, while
                // StorageManager.directories is still null.
                if (StorageManager.directories == null) {
                    StorageManager.load(activity);
                }
                for (StorageManager.Volume volume : StorageManager.volumes) {
                    volume.getName();
                    volume.getAbsolutePath();
                    volume.getPath();
                    Objects.toString(volume.getState());
                    volume.getFreeSpace();
                    volume.isWritable();
                    // The scan stops at the first writable volume whose type equals MicroSD or
                    // contains unknown or USB. For example, a writable volume of type USB ends the
                    // loop.
                    if ((volume.getType().equals("MicroSD") || volume.getType().contains("unknown")
                            || volume.getType().contains("USB")) && volume.isWritable()) {
                        break;
                    }
                }
            }
            catch (Exception e) {
            }
            // These three calls run in this order even when the storage scan above failed, because
            // that failure is caught separately.
            RecordingSync.loadRecordingsFile(getActivity());
            RecordingSync.getRecordedItems(getActivity());
            RecordingSync.syncRecordings(getActivity());
            return;
        }
        else if(action.getId() == MENU_ITEM_LOAD_EPG) {
            HdHomeRunManager test1 = HdHomeRunManager.getInstance();
            test1.init(getActivity(), null);

            if(test1.getDeviceCount() > 0) {
                test1.getBaseUrls();
            }

            HdHomeRunManager test3 = HdHomeRunManager.getInstance();
            test3.init(getActivity(), null);

            TunerModels.HdHomeRunDevice x = test3.findDeviceByBaseUrl("http://192.168.1.3");

            TunerModels.HdHomeRunDiscover discover;
            // A missing device or a failed fetch leaves discover null. The auth check below then
            // throws, is caught and only prints.
            try
            {
                discover = test3.fetchDiscover(x.DiscoverURL);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                discover = null;
            }

            try {
                test3.checkDeviceAuth(discover.DeviceAuth, discover.DeviceID);
            }
            catch ( Exception e) {
                e.printStackTrace();
            }

            Uri uri = Uri.parse("http://my.hdhomerun.com/api/xmltv.php?DeviceAuth=" + discover.DeviceAuth);

            try {
                FragmentActivity activity = getActivity();
                // try-with-resources closes the stream after the import. The stream goes through
                // PlaylistLoader.decompressStream first, and any failure in opening or importing
                // is swallowed.
                try (InputStream in = PlaylistLoader.openStream(activity, uri)) {
                    EpgParser.getInstance().importXmltv(getActivity(), PlaylistLoader.decompressStream(in), null);
                }
            } catch (Exception e) {
            }
            return;
        }
        else if(action.getId() == MENU_ITEM_DISCOVERY) {
            // Filled by DiscoveryCallback through onServersFound.
            ArrayList<ServerDiscoveryInfo> list = new ArrayList<>();

            ServerDiscovery serverDiscovery = new ServerDiscovery();
            serverDiscovery.discover(new DiscoveryCallback(list));
            return;
        }
        else if(action.getId() == MENU_ITEM_PREMIUM) {
            SkuLoader skuLoader = new SkuLoader(getActivity());
            // The listener is a static field on SkuLoader, so it is set before loadSkus and
            // replaces any listener set earlier.
            SkuLoader.listener = new SkuCallback();
            // PurchasingService.getUserData only sends a request. Its answer arrives later through
            // the registered purchasing listener, not as a return value here.
            PurchasingService.getUserData();
            skuLoader.loadSkus(new String[]{"ctv.premium"});
            skuLoader.refresh();
            return;
        }

        else if(action.getId() == MENU_ITEM_PREMIUMSUB) {
            Intent i = new Intent(getActivity(), SubscriptionMainActivity.class);
            startActivity(i);
            return;
        }
        else if(action.getId() == MENU_ITEM_CLEAR_PROGRAMS) {
            // Runs on the calling thread and blocks until all three statements finish.
            SQLiteDatabase writableDatabase = ProgramDatabase.getInstance(getContext()).getWritableDatabase();
            writableDatabase.execSQL("DELETE FROM programs;");
            // Resets the AUTOINCREMENT counter so the next inserted program gets id 1. If the
            // table has no row in SQLITE_SEQUENCE, the update changes nothing.
            writableDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'programs';");
            // VACUUM rebuilds the database file to give back the space freed by the delete. It
            // cannot run inside an open transaction.
            writableDatabase.execSQL("VACUUM;");
            return;
        }
        else if(action.getId() == MENU_ITEM_BACKUP) {
            Intent intent = new Intent(getActivity(), BackupActivity.class);
            startActivity(intent);
            return;
        }
        else if(action.getId() == MENU_ITEM_DEVICE_INFO) {
            // Same rating check as in onCreateActions.
            if(!TvDeviceUtils.isTvDevice(getActivity()))
                RatingHelper.showIfNeeded(getActivity());
            try {
                long firstInstallTime = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            getActivity().getFilesDir().getAbsolutePath();
            getActivity().getCacheDir().getAbsolutePath();
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(getActivity(), null);
            for (int i = 0; i < externalFilesDirs.length; i++) {
                try {
                    Objects.toString(externalFilesDirs[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Arrays.toString(ContextCompat.getExternalFilesDirs(getActivity(), null));
            Environment.getExternalStorageDirectory().getAbsolutePath();
            // Environment.getStorageDirectory exists only from API level 30, so the guard keeps
            // older devices from failing on it.
            if (Build.VERSION.SDK_INT >= 30) {
                Environment.getStorageDirectory().getAbsolutePath();
            }
            Environment.getDataDirectory().getAbsolutePath();
            Environment.getRootDirectory().getAbsolutePath();
            return;
        }
        else if(action.getId() == MENU_ITEM_PORTAL_SERIES) {
            PortalClient portalClient = PortalClient.getInstance();
            portalClient.setServer("http://portal2.example:8080/c/", "00:1A:79:00:00:02");
            portalClient.login(getActivity());
            // The no-argument Handler posts to the looper of the calling thread, the UI thread
            // here. It runs SeriesListLoader on that thread 1500 ms after login returns.
            new Handler().postDelayed(new SeriesListLoader(portalClient), 1500L);
            return;
        }
        else if(action.getId() == MENU_ITEM_AUTHENTICATION) {
            Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
            startActivity(intent);
            return;
        }
        else {
            return;
        }
        // Pushes the chosen step onto the activity's support fragment manager. requireActivity
        // throws if the fragment is no longer attached.
        GuidedStepSupportFragment.add(requireActivity().getSupportFragmentManager(), fragment);
    }

    /**
     * Nothing is done with purchase results. The premium flags change only through the PrefsHelper
     * reads elsewhere in this class.
     */
    @Override
    public void onPurchaseResult(int responseCode, boolean isAcknowledged) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while the activity's window is shown, and nothing in this class
        // clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        isPremium = PrefsHelper.isPremium(this.getActivity());
        isPremiumSubscription = PrefsHelper.isPremiumSubscription(this.getActivity());

        // License and trial expiry are read only on this thread, never synchronously, so
        // isLicensed and isTrialExpired keep their earlier values until it runs.
        Thread thread = new Thread() {
            public void run() {
                // Prepares a looper for this new thread so that code run here can create a Handler
                // without throwing.
                Looper.prepare();
                try {

                    isLicensed = PrefsHelper.isLicensed(MainMenuFragment.this.getActivity());
                    // isTrial becomes false on every refresh, whatever the stored state is.
                    isTrial = false;
                    isTrialExpired = PrefsHelper.isTrialExpired(MainMenuFragment.this.getActivity());
                    isPremium = PrefsHelper.isPremium(MainMenuFragment.this.getActivity());
                    isPremiumSubscription = PrefsHelper.isPremiumSubscription(MainMenuFragment.this.getActivity());
                }
                catch (Exception e) {
                    // A failure leaves the flags assigned before it in place. For example, if
                    // isTrialExpired throws, isLicensed is already updated and isTrial is already
                    // false.
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Same sequence as onCreate, repeated on every resume, so returning from another screen
        // rereads the stored state. The header is not rebuilt here.
        isPremium = PrefsHelper.isPremium(this.getActivity());
        isPremiumSubscription = PrefsHelper.isPremiumSubscription(this.getActivity());

        Thread thread = new Thread() {

            public void run() {
                Looper.prepare();
                try {
                    isLicensed = PrefsHelper.isLicensed(MainMenuFragment.this.getActivity());
                    isTrial = false;
                    isTrialExpired = PrefsHelper.isTrialExpired(MainMenuFragment.this.getActivity());
                    isPremium = PrefsHelper.isPremium(MainMenuFragment.this.getActivity());
                    isPremiumSubscription = PrefsHelper.isPremiumSubscription(MainMenuFragment.this.getActivity());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
