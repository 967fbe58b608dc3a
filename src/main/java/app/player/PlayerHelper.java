package app.player;

import android.content.Context;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.common.base.Ascii;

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
import okhttp3.internal.Util;

import org.chromium.net.CronetEngine;

import app.playlist.PrefsHelper;
import media.cronet.CronetDataSource;
import media.cronet.CronetProvider;
import media.datasource.DataSourceBase;
import media.datasource.DefaultHttpDataSource;
import media.datasource.NetworkEngine;
import media.datasource.TunerStore;
import media.okhttp.OkHttpDataSource;
import media.upstream.BandwidthMeter;
import media.util.Clock;
import media.util.Clocks;
import media.util.Util2;

/**
 * Holds the HTTP settings as statics. Every factory method reads them, so constructing a new
 * instance changes the behaviour of later calls process-wide.
 */
public final class PlayerHelper {
    public static Context appContext;
    public static String userAgent;
    public static HashMap<String, String> headers;
    public static int retryCount;
    public static NetworkEngine dataSourceFactory;
    public static boolean useCronet;
    public static boolean useNetworkCountry;

    // Tries Cronet first, then OkHttp, then the platform HTTP stack.
    public static TunerStore.Factory getDataSourceFactory() {
    	NetworkEngine cronetDataSource;
        Context context = appContext;

        // The class lock keeps concurrent callers from interleaving the teardown and rebuild of
        // the shared factory.
        synchronized (PlayerHelper.class) {
            DataSourceBase.Session previousFactory = dataSourceFactory;
            // Any existing factory is dropped on every call: one data source is created from it
            // and closed, and an IOException there escapes as RuntimeException. Each call
            // therefore builds a fresh factory.
            if (previousFactory != null) {
                try {
                    previousFactory.createDataSource().close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                dataSourceFactory = null;
            }
            if (dataSourceFactory == null) {
                // Requires the constructor to have run; a null appContext throws here.
                appContext = appContext.getApplicationContext();
                if (useCronet) {
                    CronetEngine cronetEngine = null;
					// A Cronet failure is only logged, and the code falls through to the next
					// option.
					try {
						cronetEngine = CronetProvider.buildCronetEngine(appContext, userAgent);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    if (cronetEngine != null) {
                    	HashMap<String, String> map = headers;
                        try {
                            // Headers are applied only when non-null. Otherwise the factory gets
                            // just the user agent and cookie handling.
                            if (map != null) {
                            	ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
                                CronetDataSource.Factory factory = new CronetDataSource.Factory(cronetEngine, newSingleThreadExecutor);
                                factory.userAgent = userAgent;
                                factory.handleSetCookieRequests = true;
                                factory.requestProperties.set(headers);
                                factory.transferListener = new NoOpSourceListener();
                                cronetDataSource = factory;
                            } else {
                            	ExecutorService newSingleThreadExecutor2 = Executors.newSingleThreadExecutor();
                                CronetDataSource.Factory factory2 = new CronetDataSource.Factory(cronetEngine, newSingleThreadExecutor2);
                                factory2.userAgent = userAgent;
                                factory2.handleSetCookieRequests = true;
                                cronetDataSource = factory2;
                            }
                            dataSourceFactory = cronetDataSource;
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                // The OkHttp branch runs only when Cronet produced nothing and the OkHttp
                // preference was read as enabled.
                if (dataSourceFactory == null && useNetworkCountry) {
                	Context currentContext = appContext;
                	Context context2 = currentContext != null ? currentContext.getApplicationContext() : null;
                	int sdkInt = Util2.SDK_INT;
                    String country;
                    // The country comes from the network ISO code, falling back to the default
                    // locale when telephony is unavailable or reports an empty string.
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
                    // The returned array is read at positions 0 to 5, one per bitrate table, so it
                    // must hold at least six entries.
                    int[] groupIndices = BandwidthMeter.getCountryGroupIndices(Ascii.toUpperCase(country));
                    HashMap<Integer, Long> initialBitrates = new HashMap<>(8);
                    Integer valueOf = 0;
                    // Key 0 is fixed at 1,000,000, and key 7 reuses the same WIFI entry as key 2.
                    initialBitrates.put(valueOf, Long.valueOf(1000000L));
                    Integer valueOf2 = 2;
                    List list = BandwidthMeter.INITIAL_BITRATES_WIFI;
                    initialBitrates.put(valueOf2, (Long) list.get(groupIndices[0]));
                    initialBitrates.put(3, (Long) BandwidthMeter.INITIAL_BITRATES_2G.get(groupIndices[1]));
                    initialBitrates.put(4, (Long) BandwidthMeter.INITIAL_BITRATES_3G.get(groupIndices[2]));
                    initialBitrates.put(5, (Long) BandwidthMeter.INITIAL_BITRATES_4G.get(groupIndices[3]));
                    initialBitrates.put(10, (Long) BandwidthMeter.INITIAL_BITRATES_5G_NSA.get(groupIndices[4]));
                    initialBitrates.put(9, (Long) BandwidthMeter.INITIAL_BITRATES_5G_SA.get(groupIndices[5]));
                    initialBitrates.put(7, (Long) list.get(groupIndices[0]));
                    Clock clock = Clocks.DEFAULT;
                    dataSourceFactory = createOkHttpDataSourceFactory(new BandwidthMeter(context2, initialBitrates, 2000, clock, true));
                }
                if (dataSourceFactory == null) {
                	DefaultHttpDataSource.Factory defaultHttpDataSourceFactory;
                	// The platform fallback replaces the process-wide default CookieHandler with
                	// one that accepts cookies only from the original server.
                	CookieManager cookieManager = new CookieManager();
                    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                    CookieHandler.setDefault(cookieManager);
                    HashMap<String, String> map2 = headers;
                    try {
                        if (map2 != null) {
                            DefaultHttpDataSource.Factory factory3 = new DefaultHttpDataSource.Factory();
                            factory3.userAgent = userAgent;
                            factory3.allowCrossProtocolRedirects = true;
                            factory3.requestProperties.set(headers);
                            defaultHttpDataSourceFactory = factory3;
                        } else {
                            DefaultHttpDataSource.Factory factory4 = new DefaultHttpDataSource.Factory();
                            factory4.userAgent = userAgent;
                            factory4.allowCrossProtocolRedirects = true;
                            defaultHttpDataSourceFactory = factory4;
                        }
                        dataSourceFactory = defaultHttpDataSourceFactory;
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
            }
            // Read inside the lock so the returned factory is the one this call installed. If
            // every branch failed it is null and is passed on as such.
            cronetDataSource = dataSourceFactory;
        }
        // Uses the context captured on entry, before appContext was replaced by its application
        // context.
        return new TunerStore.Factory(context, cronetDataSource);
    }

    /**
     * Builds a new OkHttpClient on every call. Headers are added only when set.
     */
    public static OkHttpDataSource createOkHttpDataSourceFactory(BandwidthMeter bandwidthMeter) {
    	OkHttpClient.Builder builder = new OkHttpClient.Builder();
        long millis = 8000;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        builder.b(millis, unit);
        builder.i = true;
        builder.f = true;
        builder.e = Util.asFactory(new NoOpCallEventListener());
        OkHttpDataSource okHttpDataSource = new OkHttpDataSource(new OkHttpClient(builder), userAgent, bandwidthMeter);
        HashMap<String, String> map = headers;
        if (map != null) {
        	okHttpDataSource.requestProperties.set(map);
        }
        return okHttpDataSource;
    }

    /**
     * Always returns the result of getDataSourceFactory(), so it too discards and rebuilds the
     * shared factory.
     */
    public static TunerStore.Factory getDefaultDataSourceFactory() {
    	Context applicationContext = appContext == null ? null : appContext.getApplicationContext();
    	int sdkInt = Util2.SDK_INT;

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

        int[] regionIndicesFor = BandwidthMeter.getCountryGroupIndices(Ascii.toUpperCase(country));
        HashMap<Integer, Long> map = new HashMap<>(8);
        map.put(0, 1000000L);
        map.put(2, (Long) BandwidthMeter.INITIAL_BITRATES_WIFI.get(regionIndicesFor[0]));
        map.put(3, (Long) BandwidthMeter.INITIAL_BITRATES_2G.get(regionIndicesFor[1]));
        map.put(4, (Long) BandwidthMeter.INITIAL_BITRATES_3G.get(regionIndicesFor[2]));
        map.put(5, (Long) BandwidthMeter.INITIAL_BITRATES_4G.get(regionIndicesFor[3]));
        map.put(10, (Long) BandwidthMeter.INITIAL_BITRATES_5G_NSA.get(regionIndicesFor[4]));
        map.put(9, (Long) BandwidthMeter.INITIAL_BITRATES_5G_SA.get(regionIndicesFor[5]));
        map.put(7, (Long) BandwidthMeter.INITIAL_BITRATES_WIFI.get(regionIndicesFor[0]));
        
        Clock clock = Clocks.DEFAULT;
        new BandwidthMeter(applicationContext, map, 2000, clock, true);
        
        return getDataSourceFactory();
    }

    public PlayerHelper(Context context, String str, HashMap<String, String> map) {
        // Lifts all StrictMode thread checks, but only for the constructing thread.
        StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder();
        builder.permitAll();
        StrictMode.setThreadPolicy(builder.build());
        // Keeping only the application context stops the static field from holding a shorter-lived
        // context.
        appContext = context.getApplicationContext();
        userAgent = str;
        headers = map;
        // Preferences are read once, so a change takes effect only after a new instance is
        // constructed.
        useCronet = PrefsHelper.isCronetEnabled(context);
        useNetworkCountry = PrefsHelper.isOkHttpEnabled(context);
    }
}
