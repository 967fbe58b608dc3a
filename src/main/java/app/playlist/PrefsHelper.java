/*
 * Reads and writes the app's settings through static methods that take a Context, so callers need
 * no instance. Values come from the app file opened by getPreferences, the settings screens' store
 * reached through settings(), and the per-service channel groups file. The last EPG sync time is
 * read from the sync job's own file. Most getters are one-line aliases of a single implementation,
 * so a change of key or default there reaches every alias. appContext is filled by init() and is
 * read nowhere else here.
 */
package app.playlist;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.TvConfig;
import prefs.PrefsContract;
import prefs.SettingsPrefs;

import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.sync.EpgSyncJobService;
import com.solrorio.tuner.util.IptvServiceLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Static facade over the app's preferences.
 * <p>
 * Two stores are read: the app's own file {@link #PREFS_NAME} (purchase state, install time,
 * VOD/catch-up selection, integration flags), handed out by {@link #getPreferences}, and the
 * settings screens' default preferences ({@link SettingsPrefs}: EPG frequency and offset, user
 * agent, player and DVR options). Each value has one implementation; the other names callers use
 * for it are thin aliases of it.
 * <p>
 * The purchase state is only ever set by the billing flow after a verified purchase; nothing here
 * writes it.
 */
public class PrefsHelper {

    /** The file behind getPreferences/getPrefs (listed in the backup's preference names). */
    public static final String PREFS_NAME = "com.solrorio.tv.common.preferences";

    /** The file the per-service channel groups are kept in. */
    public static final String GROUPS_PREFS_NAME = "channelGroups";

    // Purchase state, written only by the billing listeners.
    static final String KEY_PREMIUM = "ctv.premium";
    /**
     * isPurchased is true when this flag or KEY_PREMIUM is true.
     */
    static final String KEY_SUBSCRIPTION = "sub.ctv.month";
    /**
     * Holds a millisecond time; isTrialExpired reads it with -1 as the default, meaning no first
     * start is stored yet.
     */
    static final String KEY_INSTALL_TIME = "orig_install_time";
    /** The VOD/catch-up provider chosen in VodProviderStepFragment; -1 while none is chosen. */
    static final String KEY_VOD_INDEX = "activevodidx";
    /**
     * Kept in the app file, unlike KEY_EPG_OFFSET, which lives in the settings store.
     */
    static final String KEY_CUE_EPG_OFFSET = "cuepgoffset";
    /**
     * Read with 0 as the default, so with no scan stored, getChannelScanAge counts hours since the
     * epoch.
     */
    static final String KEY_CHANNEL_SCAN_TIME = "channel_scan_time";
    static final String KEY_HOME_INTEGRATION = "home_integration";
    static final String KEY_GROUPS_INTEGRATION = "home_integration_groups";
    /**
     * Both network toggles live in the app file and default to false.
     */
    static final String KEY_CRONET = "use_cronet";
    static final String KEY_OKHTTP = "use_okhttp";
    /**
     * Read with true as the default, unlike the other flags in this file.
     */
    static final String KEY_CONTRIBUTION = "show_contribution";
    static final String KEY_DVR_DAILY = "dvr_custom_daily";

    // Settings screens' keys (SettingsPrefs).
    static final String KEY_EPG_SYNC_FREQ = "epg_sync_freq";
    /**
     * Read with getInt, so the settings store must hold this as an int.
     */
    static final String KEY_EPG_OFFSET = "epgoffset";
    static final String KEY_USER_AGENT = "user_agent";
    static final String KEY_TUNER_COUNT = "tuner_count";
    static final String KEY_DVR_ENABLED = "dvr_enabled";
    static final String KEY_RECORDING_LOCATION = "recordingLocation";
    static final String KEY_TIMESHIFT_SIZE = "timeshift_size";
    /**
     * This and the other boolean playback keys below are read from the settings store with false
     * as the default.
     */
    static final String KEY_TUNNELED = "videotunneledplayback";
    static final String KEY_AUDIO_PASSTHROUGH = "audio_passthrough_decodeder_enabled";
    static final String KEY_VIDEO_BUFFER = "VideoBuffer";
    static final String KEY_AUDIO_DECODER = "pref_audio_decoder";
    static final String KEY_TS_NON_IDR = "ts.allowNonIdrAvcKeyframes";
    static final String KEY_TS_ACCESS_UNITS = "ts.ignoreDetectAccessUnits";
    static final String KEY_TS_HDMV_DTS = "ts.enableHdmvDtsAudioStreams";
    static final String KEY_TS_SPLICE_INFO = "ts.ignoreSpliceInfoStream";

    /** Days after the first start during which the app counts as on trial. */
    public static final int TRIAL_DAYS = 7;

    /** EPG sync periods in hours, as stored under "epg_sync_freq"; the screens read nine. */
    public static final String[] SYNC_FREQUENCIES = {"1", "2", "3", "4", "6", "8", "12", "24", "48"};
    /**
     * This is the same array object, not a copy, so changing an element through either name shows
     * through both.
     */
    public static final String[] EPG_FREQUENCIES = SYNC_FREQUENCIES;

    /** Timeshift buffer sizes in MB, as stored under "timeshift_size". */
    public static final String[] TIMESHIFT_SIZES = {"250", "500", "1000", "2000", "4000", "8000"};
    /**
     * Shares the TIMESHIFT_SIZES array object in the same way.
     */
    public static final String[] bitrateValues = TIMESHIFT_SIZES;
    /**
     * Index 2 gives "1000", used both when nothing is stored and when the stored string is not in
     * the list.
     */
    static final int DEFAULT_TIMESHIFT_SIZE_INDEX = 2;

    /** The application context, kept by init() for the lookups that take none. */
    public static Context appContext;

    public PrefsHelper() {
    }

    // ---- set-up -------------------------------------------------------------------------------

    /** Keeps the application context for later lookups. */
    public static synchronized PrefsContract init(Context context) {
        // Only the first non-null context is kept; later calls leave appContext as it is. When
        // getApplicationContext returns null, the given context is kept instead.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        // A null context yields null; otherwise the result is a fresh wrapper over PREFS_NAME.
        return context == null ? null : getPreferences(context);
    }

    /**
     * Each of these does exactly what init does; the void ones drop its result.
     */
    public static PrefsContract getInstance(Context context) { return init(context); }
    public static void initialize(Context context) { init(context); }
    public static void prepare(Context context) { init(context); }
    public static void load(Context context) { init(context); }
    public static void loadSettings(Context context) { init(context); }
    public static void applySettings(Context context) { init(context); }
    public static void applyTheme(Context context) { init(context); }
    public static void syncPlaylists(Context context) { init(context); }
    public static void restorePreferences(Context context) { init(context); }
    public static void applyPreferences(Context context) { init(context); }
    public static void syncPreferences(Context context) { init(context); }

    /** Makes sure the cache folder for temporary playlist data exists. */
    public static boolean prepareTempDir(Context context) {
        File dir = new File(context.getCacheDir(), "tempdata/m3u");
        // This is true when the folder already exists or mkdirs created it. It is false when
        // creation failed, including when a plain file already occupies that path.
        return dir.isDirectory() || dir.mkdirs();
    }

    // ---- stores -------------------------------------------------------------------------------

    public static PrefsContract getPreferences(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Every call wraps the same private file anew, so each method builds its own wrapper.
        return new PrefsContract(app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public static PrefsContract getPrefs(Context context) {
        return getPreferences(context);
    }

    static SharedPreferences settings(Context context) {
        // The settings screens' store, separate from the PREFS_NAME file.
        return SettingsPrefs.get(context);
    }

    // ---- purchase, licence and trial ------------------------------------------------------------

    /** True only after a purchase or subscription that the billing flow has verified and stored. */
    public static boolean isPurchased(Context context) {
        // The wrapper is used as SharedPreferences, so PrefsContract is one.
        SharedPreferences prefs = getPreferences(context);
        // Either flag is enough, and both count as false when absent.
        return prefs.getBoolean(KEY_PREMIUM, false) || prefs.getBoolean(KEY_SUBSCRIPTION, false);
    }

    /**
     * All of these return isPurchased unchanged.
     */
    public static boolean isPremium(Context context) { return isPurchased(context); }
    public static boolean isPremiumUser(Context context) { return isPurchased(context); }
    public static boolean isLicensed(Context context) { return isPurchased(context); }
    public static boolean hasLicense(Context context) { return isPurchased(context); }
    /** Whether the user may keep more than the default service: a licence check. */
    public static boolean isKeepDefault(Context context) { return isPurchased(context); }
    /** The premium-only settings rows (EPG frequency, timeshift size) are enabled with a licence. */
    public static boolean areOptionsEnabled(Context context) { return isPurchased(context); }
    public static boolean isGroupedLayoutEnabled(Context context) { return isPurchased(context); }

    /** True while a monthly subscription is stored. */
    public static boolean isPremiumSubscription(Context context) {
        return getPreferences(context).getBoolean(KEY_SUBSCRIPTION, false);
    }

    /** The first start's time in ms, or -1 before it has been stored. */
    public static long getOrigInstallTime(Context context) {
        return getPreferences(context).getLong(KEY_INSTALL_TIME, -1L);
    }

    public static long getOriginalInstallTime(Context context) { return getOrigInstallTime(context); }

    /** True once TRIAL_DAYS have passed since the first start. */
    public static boolean isTrialExpired(Context context) {
        long installed = getOrigInstallTime(context);
        // With no stored time (-1) the trial never counts as expired. toDays truncates, so 6 days
        // 23 hours gives 6 and 7 full days gives 7. The max(0) makes a clock set before the
        // install time count as 0 days.
        return installed >= 0
                && TimeUnit.MILLISECONDS.toDays(Math.max(0L, System.currentTimeMillis() - installed)) >= TRIAL_DAYS;
    }

    // ---- TV input -----------------------------------------------------------------------------

    /** The id of the app's own TV input ("package/service class"). */
    public static String getInputId() {
        return TvConfig.tvInputService.flattenToShortString();
    }

    /**
     * Each of these returns getInputId's value unchanged.
     */
    public static String getTvInputId() { return getInputId(); }
    public static String getChannelSource() { return getInputId(); }
    public static String getComponentName() { return getInputId(); }
    public static String getStoredUri() { return getInputId(); }
    public static String getChannelUrl() { return getInputId(); }
    public static String getSyncAccount() { return getInputId(); }
    public static String getCurrentUserId() { return getInputId(); }
    public static String getCurrentPlaylist() { return getInputId(); }
    public static String getBasePath() { return getInputId(); }
    public static String getServiceHash() { return getInputId(); }
    public static String getDeviceId() { return getInputId(); }

    // ---- services -----------------------------------------------------------------------------

    /** Position of the first active service in the stored list, or -1 when none is active. */
    public static int getActiveServiceIndex(Context context) {
        // The full list is loaded from storage on every call.
        ArrayList<IptvService> services = new IptvServiceLoader(context).loadServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i) != null && services.get(i).isActive()) {
                // The first active service wins: for [inactive, active, active] the result is 1.
                // Null entries are skipped.
                return i;
            }
        }
        return -1;
    }

    public static int getDefaultServiceIndex(Context context) { return getActiveServiceIndex(context); }
    public static int getLastServiceId(Context context) { return getActiveServiceIndex(context); }

    /** The VOD/catch-up provider's position in the service list, or -1 while none is chosen. */
    public static int getSelectedIndex(Context context) {
        // -1 is the default while nothing is stored.
        return getPreferences(context).getInt(KEY_VOD_INDEX, -1);
    }

    /**
     * Each of these returns getSelectedIndex unchanged.
     */
    public static int getSelectedVodIndex(Context context) { return getSelectedIndex(context); }
    public static int getSelectedServiceIndex(Context context) { return getSelectedIndex(context); }
    public static int getCurrentServicePosition(Context context) { return getSelectedIndex(context); }
    public static int getServiceIndex(Context context) { return getSelectedIndex(context); }
    public static int getActiveIndex(Context context) { return getSelectedIndex(context); }
    public static int getProviderType(Context context) { return getSelectedIndex(context); }
    public static int getSettingsValue(Context context) { return getSelectedIndex(context); }
    public static int getServiceConfigId(Context context) { return getSelectedIndex(context); }
    public static int getServiceType(Context context) { return getSelectedIndex(context); }
    public static int getStartMode(Context context) { return getSelectedIndex(context); }

    /** Stores the selected VOD index again (clamped to -1 when it lies outside the list). */
    public static void saveSelection(Context context) {
        int index = getSelectedIndex(context);
        int count = new IptvServiceLoader(context).loadServices().size();
        // Only the upper end is checked: index 4 with 3 services gives 4 >= 3 and is reset to -1,
        // while index 1 stays and -1 is left as is.
        if (index >= count) {
            // apply() writes in the background; the new value is visible to readers of this store
            // straight away.
            getPreferences(context).edit().putInt(KEY_VOD_INDEX, -1).apply();
        }
    }

    /** Stores the comma-joined channel groups of a service; a null value removes them. */
    public static void saveActiveGroups(Context context, String serviceName, String groups) {
        // Groups go in their own file, keyed by service name, opened through the given context.
        SharedPreferences.Editor editor = context.getSharedPreferences(GROUPS_PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (groups == null) {
            // Removing the key makes later reads find no entry for the service.
            editor.remove(serviceName);
        } else {
            editor.putString(serviceName, groups);
        }
        editor.apply();
    }

    public static void putServiceValue(Context context, String serviceName, String value) {
        saveActiveGroups(context, serviceName, value);
    }

    // ---- sync ---------------------------------------------------------------------------------

    /** The EPG sync period in hours from the settings ("epg_sync_freq", 12 by default). */
    public static int getSyncIntervalHours(Context context) {
        try {
            // Stored as a string; both the "12" default and any value that is not a number give 12
            // hours.
            return Integer.parseInt(settings(context).getString(KEY_EPG_SYNC_FREQ, "12"));
        } catch (NumberFormatException e) {
            return 12;
        }
    }

    public static int getEpgIntervalHours(Context context) { return getSyncIntervalHours(context); }
    public static int getSyncPeriodHours(Context context) { return getSyncIntervalHours(context); }

    /** The last EPG sync time in ms as the sync job stores it, or -1 when none is stored. */
    public static long getLastSyncTime(Context context) {
        // The timestamp lives in the sync job's own preference file, under that job's key.
        return context.getApplicationContext()
                .getSharedPreferences(EpgSyncJobService.PREFERENCE_EPG_SYNC, Context.MODE_PRIVATE)
                .getLong(EpgSyncJobService.BUNDLE_KEY_SYNC_TIMESTAMP, -1L);
    }

    /** Minutes since the last EPG sync (very large when none is stored). */
    public static int getSyncAge(Context context) {
        // A sync 90 minutes ago gives 90. With nothing stored, -1 makes the difference now+1 ms,
        // so the result is minutes since the epoch. max(0) turns a future timestamp into 0, and
        // min keeps the value inside int range before the cast.
        return (int) Math.min(Integer.MAX_VALUE,
                TimeUnit.MILLISECONDS.toMinutes(Math.max(0L, System.currentTimeMillis() - getLastSyncTime(context))));
    }

    /**
     * Hours since the last EPG sync. The screens unlock a manual refresh, the offset change and
     * the guide's reload once it exceeds 16, the same age after which the sync job refreshes.
     */
    public static int getEpgUpdateAge(Context context) {
        // Integer division floors the hours: 239 minutes gives 3.
        return getSyncAge(context) / 60;
    }

    /**
     * Each of these returns getEpgUpdateAge unchanged.
     */
    public static int getEpgReadyCount(Context context) { return getEpgUpdateAge(context); }
    public static int getElapsedDays(Context context) { return getEpgUpdateAge(context); }
    public static int getApiLevel(Context context) { return getEpgUpdateAge(context); }

    /** Hours since the last channel scan ("channel_scan_time"). */
    public static int getChannelScanAge(Context context) {
        long scanned = getPreferences(context).getLong(KEY_CHANNEL_SCAN_TIME, 0L);
        // The same clamping as getSyncAge, counted in whole hours.
        return (int) Math.min(Integer.MAX_VALUE,
                TimeUnit.MILLISECONDS.toHours(Math.max(0L, System.currentTimeMillis() - scanned)));
    }

    public static boolean isDvrSyncEnabled(Context context) {
        // DVR sync counts as on until the setting is stored as false.
        return settings(context).getBoolean(KEY_DVR_ENABLED, true);
    }

    // ---- EPG offsets --------------------------------------------------------------------------

    /** The EPG time offset in minutes. */
    public static int getEpgOffset(Context context) {
        // The settings store's offset in minutes, 0 by default.
        return settings(context).getInt(KEY_EPG_OFFSET, 0);
    }

    public static int getRecordOffsetMinutes(Context context) { return getEpgOffset(context); }

    /** The catch-up EPG offset in minutes. */
    public static int getCueEpgOffset(Context context) {
        // Kept in the app file, 0 by default.
        return getPreferences(context).getInt(KEY_CUE_EPG_OFFSET, 0);
    }

    /**
     * Both names return getCueEpgOffset unchanged.
     */
    public static int getCuEpgOffset(Context context) { return getCueEpgOffset(context); }
    public static int getTimeoutMinutes(Context context) { return getCueEpgOffset(context); }

    // ---- network ------------------------------------------------------------------------------

    /** The user agent from the settings, or the platform's HTTP agent when none is set. */
    public static String getUserAgent(Context context) {
        String agent = settings(context).getString(KEY_USER_AGENT, null);
        if (agent == null || agent.isEmpty()) {
            // When no agent is stored, or the stored one has no characters, the system's
            // http.agent property is used, with a fixed string as a last resort.
            agent = System.getProperty("http.agent", "okhttp/4.12.0");
        }
        return agent;
    }

    /**
     * Returns getUserAgent unchanged.
     */
    public static String buildUserAgent(Context context) { return getUserAgent(context); }

    public static boolean isCronetEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_CRONET, false);
    }

    public static void setCronetEnabled(Context context, boolean enabled) {
        // The setters write with apply(), so the disk write happens in the background.
        getPreferences(context).edit().putBoolean(KEY_CRONET, enabled).apply();
    }

    public static boolean isOkHttpEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_OKHTTP, false);
    }

    public static void setOkHttpEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_OKHTTP, enabled).apply();
    }

    // ---- home screen --------------------------------------------------------------------------

    public static boolean isHomeIntegrationEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_HOME_INTEGRATION, false);
    }

    public static void setHomeIntegrationEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_HOME_INTEGRATION, enabled).apply();
    }

    /** Channels are published to the home screen while home integration is on. */
    public static boolean isChannelPublishingEnabled(Context context) { return isHomeIntegrationEnabled(context); }

    public static boolean isGroupsIntegrationEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_GROUPS_INTEGRATION, false);
    }

    public static void setGroupsIntegrationEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(KEY_GROUPS_INTEGRATION, enabled).apply();
    }

    public static boolean isContributionEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_CONTRIBUTION, true);
    }

    // ---- DVR ----------------------------------------------------------------------------------

    public static void setTunerCount(int count, Context context) {
        // Takes the count first and the context second, unlike the other methods here.
        settings(context).edit().putInt(KEY_TUNER_COUNT, count).apply();
    }

    /** The chosen recording folder, or "none" while none is chosen. */
    public static String getRecordingLocation(Context context) {
        // The string "none" stands for no folder chosen, since it is the default.
        return settings(context).getString(KEY_RECORDING_LOCATION, "none");
    }

    public static String getStoragePath(Context context) { return getRecordingLocation(context); }

    public static boolean getDailySetting(Context context) {
        return getPreferences(context).getBoolean(KEY_DVR_DAILY, false);
    }

    /**
     * Always the opposite of getDailySetting.
     */
    public static boolean getOnceSetting(Context context) { return !getDailySetting(context); }

    // ---- playback -----------------------------------------------------------------------------

    /** Position of the stored timeshift size in TIMESHIFT_SIZES (the default size when unknown). */
    public static int getTimeshiftSizeIndex(Context context) {
        // Stored as a string: "4000" gives 4, while a value not in the list, such as "750", gives
        // DEFAULT_TIMESHIFT_SIZE_INDEX.
        String size = settings(context).getString(KEY_TIMESHIFT_SIZE, TIMESHIFT_SIZES[DEFAULT_TIMESHIFT_SIZE_INDEX]);
        for (int i = 0; i < TIMESHIFT_SIZES.length; i++) {
            if (TIMESHIFT_SIZES[i].equals(size)) {
                return i;
            }
        }
        return DEFAULT_TIMESHIFT_SIZE_INDEX;
    }

    /**
     * Returns getTimeshiftSizeIndex unchanged.
     */
    public static int getBitrateIndex(Context context) { return getTimeshiftSizeIndex(context); }

    public static boolean isTunneledPlaybackEnabled(Context context) {
        return settings(context).getBoolean(KEY_TUNNELED, false);
    }

    public static boolean isTunneledPlayback(Context context) { return isTunneledPlaybackEnabled(context); }

    public static boolean isAudioPassthroughEnabled(Context context) {
        return settings(context).getBoolean(KEY_AUDIO_PASSTHROUGH, false);
    }

    /** The buffer choice: 0 default, 1 large, 2 very long. */
    public static int getVideoBuffer(Context context) {
        // Read with getInt, 0 by default.
        return settings(context).getInt(KEY_VIDEO_BUFFER, 0);
    }

    public static int getBufferMode(Context context) { return getVideoBuffer(context); }

    /** The audio decoder choice: 0 hardware, 1 automatic, 2 software (the extension renderer mode). */
    public static int getAudioDecoder(Context context) {
        // Read with getInt, 0 by default, so hardware decoding is used until another choice is
        // stored.
        return settings(context).getInt(KEY_AUDIO_DECODER, 0);
    }

    public static int getRendererMode(Context context) { return getAudioDecoder(context); }

    public static boolean isAllowNonIdrAvcKeyframes(Context context) {
        return settings(context).getBoolean(KEY_TS_NON_IDR, false);
    }

    /**
     * Each short name here returns its long form's stored value unchanged.
     */
    public static boolean allowNonIdrKeyframes(Context context) { return isAllowNonIdrAvcKeyframes(context); }

    public static boolean isIgnoreDetectAccessUnits(Context context) {
        return settings(context).getBoolean(KEY_TS_ACCESS_UNITS, false);
    }

    /**
     * Returns the same stored value as isIgnoreDetectAccessUnits, not its negation.
     */
    public static boolean detectAccessUnits(Context context) { return isIgnoreDetectAccessUnits(context); }

    public static boolean isHdmvDtsAudioEnabled(Context context) {
        return settings(context).getBoolean(KEY_TS_HDMV_DTS, false);
    }

    public static boolean enableHdmvDtsAudio(Context context) { return isHdmvDtsAudioEnabled(context); }

    public static boolean isIgnoreSpliceInfoStream(Context context) {
        return settings(context).getBoolean(KEY_TS_SPLICE_INFO, false);
    }

    public static boolean ignoreSpliceInfo(Context context) { return isIgnoreSpliceInfoStream(context); }
}
