/*
 * Builds the HTTP data source factories the player reads streams through, using settings kept in
 * static fields that the constructor fills. Under the class lock, getDataSourceFactory picks one
 * HTTP stack: Cronet when enabled and available, otherwise OkHttp when its preference is on,
 * otherwise the platform stack. It stores that stack in dataSourceFactory and wraps it in a
 * DefaultDataSource.Factory. Because all state is static, the constructor must run first, and each
 * new instance changes what later factory calls produce. The Cronet engine and its callback
 * executor are created once and reused by every later Cronet factory.
 */
package app.player;

import android.content.Context;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.chromium.net.CronetEngine;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cronet.CronetDataSource;
import androidx.media3.datasource.cronet.CronetUtil;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import app.playlist.PrefsHelper;

public final class PlayerHelper {
    /**
     * Set to the application context by the constructor; it must be non-null before
     * getDataSourceFactory runs, because that method dereferences it without a check.
     */
    public static Context appContext;
    /**
     * Applied by every stack's factory, and also passed when the Cronet engine is first built, so
     * later changes don't reach that cached engine.
     */
    public static String userAgent;
    /**
     * Extra headers for each request; when null, the factories get only the user agent.
     */
    public static HashMap<String, String> headers;
    public static int retryCount;
    /**
     * The most recently built HTTP factory; every getDataSourceFactory call clears it and builds
     * it again while holding the class lock.
     */
    public static HttpDataSource.Factory dataSourceFactory;
    /** Content type (C.CONTENT_TYPE_*) of the stream being set up, set by the TV session. */
    public static int contentType;
    /**
     * Read from the Cronet preference; when false, the Cronet stack is not tried.
     */
    public static boolean useCronet;
    /**
     * Read from PrefsHelper.isOkHttpEnabled; it gates the OkHttp stack, which runs only when
     * Cronet produced no factory.
     */
    public static boolean useNetworkCountry;
    /**
     * Built on the first Cronet attempt and kept for the process; a failed build leaves it null,
     * so the next call tries again.
     */
    private static CronetEngine sharedCronetEngine;
    private static ExecutorService sharedCronetExecutor;

    /**
     * Lazily creates the single-thread executor that every Cronet factory uses for callbacks; it
     * is synchronized so two concurrent first calls can't create two executors.
     */
    private static synchronized ExecutorService getCronetExecutor() {
        if (sharedCronetExecutor == null) {
            sharedCronetExecutor = Executors.newSingleThreadExecutor();
        }
        return sharedCronetExecutor;
    }

    // Tries Cronet first, then OkHttp, then the platform HTTP stack.
    public static DefaultDataSource.Factory getDataSourceFactory() {
    	HttpDataSource.Factory cronetDataSource;
        // Captured before appContext is replaced below; the returned DefaultDataSource.Factory
        // uses this context, while the HTTP stacks use the application context.
        Context context = appContext;

        synchronized (PlayerHelper.class) {
            // Any earlier factory is discarded: one data source is created from it and closed, and
            // a close failure surfaces as a RuntimeException. With the field then null, each call
            // rebuilds the factory from the current static settings.
            HttpDataSource.Factory previousFactory = dataSourceFactory;
            if (previousFactory != null) {
                try {
                    previousFactory.createDataSource().close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                dataSourceFactory = null;
            }
            if (dataSourceFactory == null) {
                appContext = appContext.getApplicationContext();
                if (useCronet) {
                    CronetEngine cronetEngine = sharedCronetEngine;
					try {
						// A build exception is only printed. With the engine still null, the code
						// falls through so that OkHttp or the platform stack is tried.
						if (cronetEngine == null) {
							cronetEngine = CronetUtil.buildCronetEngine(appContext, userAgent, false);
							sharedCronetEngine = cronetEngine;
						}
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    if (cronetEngine != null) {
                    	HashMap<String, String> map = headers;
                        try {
                            // Both branches share the cached executor, set the user agent and let
                            // Cronet handle Set-Cookie; only the branch with headers adds default
                            // request properties and the no-op transfer listener.
                            if (map != null) {
                            	ExecutorService newSingleThreadExecutor = getCronetExecutor();
                                CronetDataSource.Factory factory = new CronetDataSource.Factory(cronetEngine, newSingleThreadExecutor);
                                factory.setUserAgent(userAgent);
                                factory.setHandleSetCookieRequests(true);
                                factory.setDefaultRequestProperties(headers);
                                factory.setTransferListener(new NoOpSourceListener());
                                cronetDataSource = factory;
                            } else {
                            	ExecutorService newSingleThreadExecutor2 = getCronetExecutor();
                                CronetDataSource.Factory factory2 = new CronetDataSource.Factory(cronetEngine, newSingleThreadExecutor2);
                                factory2.setUserAgent(userAgent);
                                factory2.setHandleSetCookieRequests(true);
                                cronetDataSource = factory2;
                            }
                            dataSourceFactory = cronetDataSource;
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                // Reached when Cronet is off or failed. The country comes from the telephony
                // service's network country code. It falls back to the default locale's country
                // when there is no context, no service or an empty code, so an empty code with a
                // US locale gives US.
                if (dataSourceFactory == null && useNetworkCountry) {
                	Context currentContext = appContext;
                	Context context2 = currentContext != null ? currentContext.getApplicationContext() : null;
                    String country;
                    if (currentContext != null) {
                        TelephonyManager telephonyManager = (TelephonyManager) currentContext.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            country = telephonyManager.getNetworkCountryIso();
                            if (TextUtils.isEmpty(country)) {
                                country = Locale.getDefault().getCountry();
                            }
                        } else {
                            country = Locale.getDefault().getCountry();
                        }
                    } else {
                        country = Locale.getDefault().getCountry();
                    }
                    // The meter's initial bitrate estimates follow that country's network tables.
                    dataSourceFactory = createOkHttpDataSourceFactory(new DefaultBandwidthMeter.Builder(context2)
                            .setSlidingWindowMaxWeight(2000)
                            .setResetOnNetworkTypeChange(true)
                            .build());
                }
                // Platform-stack fallback. Each such call installs a new CookieManager, which
                // accepts cookies only from the original server, as the process-wide default
                // handler and replaces any earlier one.
                if (dataSourceFactory == null) {
                	DefaultHttpDataSource.Factory defaultHttpDataSourceFactory;
                	CookieManager cookieManager = new CookieManager();
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                    CookieHandler.setDefault(cookieManager);
                    HashMap<String, String> map2 = headers;
                    try {
                        // Cross-protocol redirects are allowed, so an http to https hop is
                        // followed; headers become default request properties only when non-null.
                        if (map2 != null) {
                            DefaultHttpDataSource.Factory factory3 = new DefaultHttpDataSource.Factory();
                            factory3.setUserAgent(userAgent);
                            factory3.setAllowCrossProtocolRedirects(true);
                            factory3.setDefaultRequestProperties(headers);
                            defaultHttpDataSourceFactory = factory3;
                        } else {
                            DefaultHttpDataSource.Factory factory4 = new DefaultHttpDataSource.Factory();
                            factory4.setUserAgent(userAgent);
                            factory4.setAllowCrossProtocolRedirects(true);
                            defaultHttpDataSourceFactory = factory4;
                        }
                        dataSourceFactory = defaultHttpDataSourceFactory;
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
            }
            // The chosen factory is copied out while the lock is held; it is null if every stack
            // threw.
            cronetDataSource = dataSourceFactory;
        }
        return new DefaultDataSource.Factory(context, cronetDataSource);
    }

    /**
     * Builds a new OkHttpClient on each call with an 8-second connect timeout, SSL redirects
     * followed, connection failures retried and the no-op call listener attached. The given meter
     * becomes the transfer listener so it counts the bytes read, and headers are added only when
     * non-null.
     */
    public static OkHttpDataSource.Factory createOkHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
    	OkHttpClient.Builder builder = new OkHttpClient.Builder();
        long millis = 8000;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        builder.connectTimeout(millis, unit);
        builder.followSslRedirects(true);
        builder.retryOnConnectionFailure(true);
        builder.eventListener(new NoOpCallEventListener());
        OkHttpDataSource.Factory okHttpDataSource = new OkHttpDataSource.Factory(new OkHttpClient(builder))
                .setUserAgent(userAgent)
                .setTransferListener(bandwidthMeter);
        HashMap<String, String> map = headers;
        if (map != null) {
        	okHttpDataSource.setDefaultRequestProperties(map);
        }
        return okHttpDataSource;
    }

    /**
     * Resolves the country and builds a bandwidth meter the same way as the OkHttp path, then
     * delegates to getDataSourceFactory to choose and build the stack.
     */
    public static DefaultDataSource.Factory getDefaultDataSourceFactory() {
    	Context applicationContext = appContext == null ? null : appContext.getApplicationContext();

        String country;
        if (appContext != null) {
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            
            if (telephonyManager != null) {
            	
                country = telephonyManager.getNetworkCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = Locale.getDefault().getCountry();
                }
            } else {
            
                country = Locale.getDefault().getCountry();
            }
        } else {
        
            country = Locale.getDefault().getCountry();
        }

        // A meter with that country's initial bitrate estimates.
        new DefaultBandwidthMeter.Builder(applicationContext)
                .setSlidingWindowMaxWeight(2000)
                .setResetOnNetworkTypeChange(true)
                .build();
        
        return getDataSourceFactory();
    }

    /**
     * Fills the shared static settings. permitAll relaxes StrictMode on the calling thread, so
     * network and disk work there isn't flagged. Both stack preferences are read once here, and a
     * later instance overwrites all of these settings.
     */
    public PlayerHelper(Context context, String str, HashMap<String, String> map) {
        StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder();
        builder.permitAll();
        StrictMode.setThreadPolicy(builder.build());
        appContext = context.getApplicationContext();
        userAgent = str;
        headers = map;
        useCronet = PrefsHelper.isCronetEnabled(context);
        useNetworkCountry = PrefsHelper.isOkHttpEnabled(context);
    }
}
