/*
 * Lazily creates one shared instance that holds sync tasks and managers as public fields, plus
 * static caches for the version name and the watched-position store. getClient builds a single
 * OkHttpClient on its first call, with fixed timeouts and redirect following, and create and
 * createClient return that same client. The several store getters all return the one
 * WatchedPositionStore. The instance and the static caches are guarded by class-level locking,
 * while getClient locks the instance.
 */
package network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import app.channelsync.ChannelSyncTask;
import app.elbelix.WatchedPositionStore;
import app.iptv.JellyfinClient;
import app.playlist.PrefsHelper;
import app.tvinput.TunerChannelDataManager;

import com.solrorio.tuner.sync.EpgDataFetcher;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The process-wide holder of shared network and sync state: the one OkHttp client, the app's
 * version name and user agent, the running channel-scan and EPG-sync tasks, the shared channel
 * data manager, EPG fetcher and Jellyfin connection, and the VOD watched-position store.
 */
public final class HttpClientFactory {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static HttpClientFactory instance;

    /** The app's version name; filled on first use (AboutFragment also sets it). */
    public static String versionName;

    private static WatchedPositionStore watchedPositionStore;

    private OkHttpClient client;

    /** The running channel scan (import) task, or null. */
    public ChannelSyncTask channelSyncTask;
    /** The running EPG sync task, or null. */
    public AsyncTask epgSyncTask;
    /** The channel data manager shared by the sync job and the program loaders. */
    public TunerChannelDataManager channelDataManager;
    public EpgDataFetcher epgDataFetcher;
    /** The last Jellyfin connection that logged in, reused for the same server. */
    public JellyfinClient jellyfinClient;

    private HttpClientFactory() {
    }

    public static synchronized HttpClientFactory getInstance() {
        if (instance == null) {
            instance = new HttpClientFactory();
        }
        return instance;
    }

    /** Creates the holder if it does not exist yet. */
    public static void init() {
        // Calling it more than once has no further effect.
        getInstance();
    }

    /** The shared client; built once, with the user agent of the settings on every request. */
    public synchronized OkHttpClient getClient(Context context) {
        // Only the first call's context is used; later contexts get the already built client.
        if (client == null) {
            // The application context is kept when available, so the long-lived client does not
            // hold an activity.
            final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .addInterceptor(chain -> {
                        okhttp3.Request request = chain.request();
                        // A request that already sets its own User-Agent keeps it. Otherwise the
                        // settings' value is read on each request, so changing it takes effect
                        // without rebuilding the client.
                        if (request.header("User-Agent") == null) {
                            request = request.newBuilder().header("User-Agent", PrefsHelper.getUserAgent(app)).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
        }
        return client;
    }

    public OkHttpClient create(Context context) {
        // Returns the same shared client as getClient.
        return getClient(context);
    }

    public OkHttpClient createClient(Context context) {
        return getClient(context);
    }

    /** The app's version name, read from the package manager once ("" when it cannot be read). */
    public static synchronized String getVersionInfo(Context context) {
        if (versionName == null) {
            try {
                // Both a missing package and a null version name end as an empty string, which is
                // non-null, so the lookup is never repeated.
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "";
            }
            if (versionName == null) {
                versionName = "";
            }
        }
        return versionName;
    }

    public static String getClientVersion(Context context) {
        return getVersionInfo(context);
    }

    /** The user agent the app sends. */
    public static String getUserAgent(Context context) {
        return PrefsHelper.getUserAgent(context);
    }

    /** The one watched-position store of the VOD screens, created with the first activity. */
    public static synchronized WatchedPositionStore getWatchedPositionStore(FragmentActivity activity) {
        if (watchedPositionStore == null) {
            watchedPositionStore = new WatchedPositionStore(activity);
        }
        return watchedPositionStore;
    }

    /**
     * The instance getters here all delegate to the one static store.
     */
    public WatchedPositionStore getStore(FragmentActivity activity) {
        return getWatchedPositionStore(activity);
    }

    public WatchedPositionStore createPositionStore(FragmentActivity activity) {
        return getWatchedPositionStore(activity);
    }

    public WatchedPositionStore createWatchedPositionStore(FragmentActivity activity) {
        return getWatchedPositionStore(activity);
    }

    public WatchedPositionStore getResumeStore(FragmentActivity activity) {
        return getWatchedPositionStore(activity);
    }
}
