/*
 * Fetches a panel's account and server info plus its live, VOD and series lists from
 * player_api.php over OkHttp, and maps the JSON replies onto model classes with Gson. One shared
 * instance from getInstance holds the server URL, credentials, user agent, cache folder and
 * context. Callers must set serverUrl (through setServerUrl), username and password, then call
 * init before any fetch, because init fills in the user agent, endpoint and cache folder that
 * every request uses, and it may replace serverUrl with the URL the panel reports. Each list
 * getter reads a cache entry keyed by the full request URL and asks the network only when there is
 * no usable copy. A good reply is written back in the background, and an expired copy is the
 * fallback; getLiveStreams keeps its own two-hour file instead. Failures are printed and returned
 * as null or as an error string, never thrown, apart from a base URL that cannot be parsed.
 */
package app.json;

import android.content.Context;
import android.os.StrictMode;

import app.playlist.PrefsHelper;
import app.tvinput.ImageDownloader;

import com.solrorio.tuner.model.EpisodeInfo;
import com.solrorio.tuner.model.SeriesStreamCategories;
import com.solrorio.tuner.model.SeriesStreams;
import com.solrorio.tuner.model.XtreamPanelAPI;
import com.solrorio.tuner.model.LiveStreams;
import com.solrorio.tuner.model.pojo.PanelLivePojo;
import com.solrorio.tuner.model.pojo.PanelMoviePojo;
import com.solrorio.tuner.model.pojo.VodStreamsPojo;
import com.solrorio.tuner.util.AppUtils;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.PlaylistCache;
import com.solrorio.tuner.util.StreamToFileTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import network.HttpClientFactory;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;

public final class XtreamApiClient {

    /**
     * Lazily created by getInstance and handed to every caller; init reads it back to make the
     * panel request, so this object's fields are the ones each fetch uses.
     */
    public static XtreamApiClient instance;

    /**
     * File-writing helper passed to the background task that stores getLiveStreams' response; the
     * other list getters write through cacheStore instead.
     */
    public final PlaylistCache cacheWriter = PlaylistCache.getInstance();

    /**
     * Expiring cache used by the category, VOD and series getters: the static readCacheArray looks
     * an entry up by cacheDir and request URL, and writeCacheAsync stores a raw body with a
     * lifetime in minutes.
     */
    public final CacheManager cacheStore = CacheManager.getInstance();

    /**
     * Set in init and passed to HttpClientFactory each time a request client is built, so init has
     * to run before any fetch.
     */
    public Context context;

    /**
     * Read from PrefsHelper in init and sent as the User-Agent header on every request; OkHttp
     * rejects a null header value, so a fetch made before init fails.
     */
    public String userAgent;

    /**
     * Base URL that every request appends apiEndpoint to; setServerUrl and init make sure it
     * starts with a scheme and ends with a slash, so plain concatenation gives a valid path.
     */
    public String serverUrl;

    /**
     * Sent as the username query parameter on every request, which makes it part of each cache
     * key.
     */
    public String username;

    /**
     * Sent as the password query parameter on every request; init trims it, so it must be set
     * before init or a NullPointerException is thrown.
     */
    public String password;

    /**
     * Set to player_api.php in init; every action is a query parameter on this one script.
     */
    public String apiEndpoint;

    /**
     * Folder under the PlaylistCache cache path that holds both the expiring cache entries and
     * getLiveStreams' file; it is null until init runs.
     */
    public String cacheDir;

    public XtreamApiClient() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. StrictMode thread
     * policy applies per thread, so permitAll is set again on every call, which lets the calling
     * thread make the blocking network calls the getters perform without StrictMode flagging them.
     */
    public static synchronized XtreamApiClient getInstance() {
        if (instance == null) {
            instance = new XtreamApiClient();
        }

        StrictMode.ThreadPolicy policy =
            new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        return instance;
    }

    /**
     * Requires serverUrl, username and password to be set first, because the trim calls below
     * throw NullPointerException on null. It also makes one blocking request to the panel, so it
     * takes at least one network round trip to finish.
     */
    public final void init(final Context context) {
        this.context = context;
        
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        String rawClientHash = serverUrl.trim() + username.trim() + password.trim();
        String.format("%02x", rawClientHash.hashCode());

        // Both cache styles store their entries under this folder, so entries written under an
        // earlier path are no longer found after a change here.
        this.cacheDir = PlaylistCache.getCachePath(this.context) + "/tempdata/xc/";

        // Must be set before loadPanelInfo below, which adds it as a request header.
        this.userAgent = PrefsHelper.getUserAgent(this.context);
        this.apiEndpoint = "player_api.php";

        // getInstance returns the shared object, so the panel request uses this object's fields
        // only when init was called on that shared instance.
        XtreamApiClient apiClient = XtreamApiClient.getInstance();
        XtreamPanelAPI xtreamPanelAPI = apiClient.loadPanelInfo();

        // If the "server_info" section of the panel response has a different "url" value than the one entered by the user,
        // the client switches to that URL, with the reported "port" appended when there is one.
        // If after processing, the URL does not end with a slash, one is appended.

        try {
            // If the panel request returned null, or the reply has no server info, the call here
            // throws; the catch prints it and serverUrl stays as the user entered it.
            String altUrl = xtreamPanelAPI.getServerInfo().getUrl();
            String altPort = xtreamPanelAPI.getServerInfo().getPort();

            if (altUrl != null && !this.serverUrl.contains(altUrl)) {
                this.serverUrl = altUrl;
                if (altPort != null) {
                    this.serverUrl = altUrl + ":" + altPort;
                }

                // The panel may report a bare host, so a scheme is added here in the same way
                // setServerUrl does it.
                if (!(this.serverUrl.startsWith("http://")
                        || this.serverUrl.startsWith("https://"))) {
                    this.serverUrl = "http://" + this.serverUrl;
                }

                if (!this.serverUrl.endsWith("/")) {
                    this.serverUrl = this.serverUrl + "/";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one GET with only the credentials and maps the reply onto XtreamPanelAPI. It returns
     * null for a non-200 status, an unreadable or empty body, or JSON that Gson cannot map.
     * HttpUrl.parse returns null for a malformed base URL, and the NullPointerException that
     * follows escapes to the caller because it happens before the try.
     */
    public final XtreamPanelAPI loadPanelInfo() {
        String apiUrl = this.serverUrl + this.apiEndpoint;
        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        apiUrlBuilder.addQueryParameter("username", this.username);
        apiUrlBuilder.addQueryParameter("password", this.password);
        HttpUrl httpUrl = apiUrlBuilder.build();
        Request.Builder builder = new Request.Builder();
        builder.url(httpUrl.toString());
        builder.addHeader("Connection", "keep-alive");
        builder.addHeader("Accept", "*/*");
        // identity asks the server for an uncompressed body.
        builder.addHeader("Accept-Encoding", "identity");
        builder.addHeader("User-Agent", this.userAgent);
        Request request = builder.build();

        try {
            Response response =
                createHttpClient().newCall(request).execute();
            try {
                if (response.code() == 200) {
                    String data = "";
                    try {
                        ResponseBody body = response.body();
                        // If reading the body fails, data stays empty; Gson maps an empty string
                        // to null, so the method then returns null.
                        data = body != null ? body.string() : "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    XtreamPanelAPI pl = null;
                    try {
                        // setLenient lets the parser accept loosely formatted JSON; the same
                        // builder settings are repeated before every parse in this class.
                        GsonBuilder bld = new GsonBuilder();
                        bld.enableComplexMapKeySerialization();
                        bld.disableHtmlEscaping();
                        bld.setLenient();
                        bld.serializeNulls();
                        Gson gson = bld.create();
                        pl = (XtreamPanelAPI) gson.fromJson(data, XtreamPanelAPI.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (pl != null) {
                        return pl;
                    }
                }
                return null;
            } finally {
                // The finally closes the response on every path, including the returns inside the
                // try.
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called once per request, so every fetch gets a new client built from the factory's base
     * client, with its settings copied and retry on connection failure turned on.
     */
    public final OkHttpClient createHttpClient() {
        OkHttpClient baseClient =
            HttpClientFactory.getInstance().getClient(this.context);
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder(baseClient);
        clientBuilder.retryOnConnectionFailure(true);
        return clientBuilder.build();
    }

    /**
     * Sends the same request as loadPanelInfo and turns the result into a message for the user. A
     * non-200 status gives the message that mentions the URL. An auth value of 1 gives Success,
     * and any other auth value gives Service Expired. Every other failure gives the
     * username-and-password message. A reply whose getUserInfo() is null throws on getAuth(); that
     * is caught below and also ends in the last message.
     */
    public final String validateLogin() {
        String apiUrl = this.serverUrl + this.apiEndpoint;
        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        apiUrlBuilder.addQueryParameter("username", this.username);
        apiUrlBuilder.addQueryParameter("password", this.password);
        HttpUrl httpUrl = apiUrlBuilder.build();
        Request.Builder builder = new Request.Builder();
        builder.url(httpUrl.toString());
        builder.addHeader("Connection", "keep-alive");
        builder.addHeader("Accept", "*/*");
        builder.addHeader("Accept-Encoding", "identity");
        builder.addHeader("User-Agent", this.userAgent);
        Request request = builder.build();

        try {
            Response response =
                createHttpClient().newCall(request).execute();
            try {
                String responseMessage =
                    "Login Failed check URL, username and password and try again";

                if (response.code() != 200) {
                    return responseMessage;
                }

                String data = "";
                try {
                    ResponseBody body = response.body();
                    data = body != null ? body.string() : "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                XtreamPanelAPI pl = null;
                try {
                    GsonBuilder bld = new GsonBuilder();
                    bld.enableComplexMapKeySerialization();
                    bld.disableHtmlEscaping();
                    bld.setLenient();
                    bld.serializeNulls();

                    Gson gson = bld.create();
                    pl = (XtreamPanelAPI) gson.fromJson(data, XtreamPanelAPI.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (pl != null) {
                    // getAuth is compared with == 1, so an auth value of 0, or any other value,
                    // reads as an expired service rather than a failed login.
                    return (pl.getUserInfo().getAuth() == 1)
                        ? "Success"
                        : "Service Expired";
                } else {
                    return
                        "Login Failed check username and password and try again";
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "Login Failed check username and password and try again";
    }

    /**
     * Cache-first fetch of live categories. An unexpired cache entry keyed by the full request URL
     * is used first; without one, the network is asked; if neither gives a list, the expired copy
     * is tried. A list counts only when it has more than one element, so a one-item reply is
     * treated as a failure. When an unexpired entry exists but parses to one element or fewer, the
     * network is skipped and control drops straight to the expired-copy read. The method returns
     * null when every source fails.
     */
    public final ArrayList<PanelLivePojo> getLiveCategories() {
        String apiUrl = this.serverUrl + this.apiEndpoint;
        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        apiUrlBuilder.addQueryParameter("username", this.username);
        apiUrlBuilder.addQueryParameter("action", "get_live_categories");
        apiUrlBuilder.addQueryParameter("password", this.password);
        HttpUrl httpUrl = apiUrlBuilder.build();
        Request.Builder builder = new Request.Builder();

        // The URL string is also the cache key, so username, password and action each give
        // separate entries.
        String apiSource = httpUrl.toString();
        builder.url(apiSource);
        builder.addHeader("Connection", "keep-alive");
        builder.addHeader("Accept", "*/*");
        builder.addHeader("Accept-Encoding", "identity");
        builder.addHeader("User-Agent", this.userAgent);
        Request request = builder.build();

        String cacheTag = this.cacheDir;
        CacheManager cacTtl = this.cacheStore;

        // Passes false, unlike the expired-copy read below that passes true; null means no usable
        // entry and sends the method to the network branch.
        JSONArray cacheContentArray =
            CacheManager.readCacheArray(cacheTag, apiSource, false);
        try {
            if (cacheContentArray != null) {
                // The cached JSONArray is turned back into text so Gson can map it onto the POJO
                // list.
                String cacheContent = cacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listType = new LiveCategoriesArrayType().getType();
                ArrayList<PanelLivePojo> plArrayList =
                    gson.fromJson(cacheContent, listType);
                // The test is greater than one, not zero, so a single-element list is rejected
                // here as well.
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } else {
                Response response =
                    createHttpClient().newCall(request).execute();
                try {
                    if (response.code() == 200) {
                        String data = "";
                        try {
                            ResponseBody body = response.body();
                            data = body != null ? body.string() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ArrayList<PanelLivePojo> plArrayList = null;
                        try {
                            GsonBuilder newGB = new GsonBuilder();
                            newGB.enableComplexMapKeySerialization();
                            newGB.disableHtmlEscaping();
                            newGB.setLenient();
                            newGB.serializeNulls();
                            Gson gson = newGB.create();
                            Type listType = new LiveCategoriesBodyType().getType();
                            plArrayList = gson.fromJson(data, listType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (plArrayList != null && plArrayList.size() > 1) {
                            // 10080 minutes is 60 × 24 × 7, so a stored reply stays fresh for one
                            // week.
                            int fileDurationInMins = 10080;
                            // The raw body text is stored only after it parsed into a usable list,
                            // and the write is asynchronous so returning the list is not delayed.
                            cacTtl.writeCacheAsync(
                                fileDurationInMins,
                                this.cacheDir,
                                apiSource,
                                data
                            );
                            return plArrayList;
                        }
                    }
                } finally {
                    // Closes the response on every path through the try, including the return
                    // above.
                    response.close();
                }
            }
        } catch (Exception e) {
            // Network, cache-read and parse exceptions all end here and fall through to the
            // expired copy.
            e.printStackTrace();
        }

        // Fall back to the expired cache copy
        JSONArray shadowCacheContentArray =
            CacheManager.readCacheArray(this.cacheDir, apiSource, true);
        // Reached only when neither the unexpired entry nor the network gave a list of two or
        // more; a parse failure here is printed and the method returns null.
        if (shadowCacheContentArray != null) {
            try {
                String shadowCacheContent = shadowCacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listCacheType = new LiveCategoriesCacheType().getType();
                ArrayList<PanelLivePojo> plArrayList =
                    gson.fromJson(shadowCacheContent, listCacheType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same three-stage flow as getLiveCategories, for action get_vod_streams and VOD stream POJOs:
     * unexpired entry first, then the network with a one-week write-back, then the expired copy,
     * with more than one element needed at each stage.
     */
    public final ArrayList<VodStreamsPojo> getVodStreams() {
        String apiUrl = this.serverUrl + this.apiEndpoint;
        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        apiUrlBuilder.addQueryParameter("username", this.username);
        apiUrlBuilder.addQueryParameter("action", "get_vod_streams");
        apiUrlBuilder.addQueryParameter("password", this.password);
        HttpUrl httpUrl = apiUrlBuilder.build();
        Request.Builder builder = new Request.Builder();

        String apiSource = httpUrl.toString();
        builder.url(apiSource);
        builder.addHeader("Connection", "keep-alive");
        builder.addHeader("Accept", "*/*");
        builder.addHeader("Accept-Encoding", "identity");
        builder.addHeader("User-Agent", this.userAgent);
        Request request = builder.build();

        String cacheTag = this.cacheDir;
        CacheManager cacTtl = this.cacheStore;

        // As in the other getters, an unexpired entry that exists but parses to one element or
        // fewer skips the network and goes straight to the expired copy.
        JSONArray cacheContentArray =
            CacheManager.readCacheArray(cacheTag, apiSource, false);
        try {
            if (cacheContentArray != null) {
                String cacheContent = cacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();

                Gson gson = newGB.create();
                Type listType = new VodStreamsArrayType().getType();
                ArrayList<VodStreamsPojo> plArrayList =
                    gson.fromJson(cacheContent, listType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } else {
                Response response =
                    createHttpClient().newCall(request).execute();
                try {
                    if (response.code() == 200) {
                        String data = "";
                        try {
                            ResponseBody body = response.body();
                            data = body != null ? body.string() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ArrayList<VodStreamsPojo> plArrayList = null;
                        try {
                            GsonBuilder newGB = new GsonBuilder();
                            newGB.enableComplexMapKeySerialization();
                            newGB.disableHtmlEscaping();
                            newGB.setLenient();
                            newGB.serializeNulls();

                            Gson gson = newGB.create();
                            // A parse failure leaves plArrayList null, so nothing is cached and
                            // the expired copy is tried.
                            plArrayList = gson.fromJson(data, new VodStreamsBodyType().getType());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (plArrayList != null && plArrayList.size() > 1) {
                            // One-week lifetime, the same as the other list caches: 10080 minutes.
                            int fileDurationInMins = 10080;
                            cacTtl.writeCacheAsync(
                                fileDurationInMins,
                                this.cacheDir,
                                apiSource,
                                data
                            );
                            return plArrayList;
                        }
                    }
                } finally {
                    response.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to the expired cache copy
        JSONArray shadowCacheContentArray =
            CacheManager.readCacheArray(this.cacheDir, apiSource, true);
        // The expired copy is read last; if it is missing, too short or unparseable, the method
        // returns null.
        if (shadowCacheContentArray != null) {
            try {
                String shadowCacheContent = shadowCacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listType = new VodStreamsCacheType().getType();
                ArrayList<VodStreamsPojo> plArrayList =
                    gson.fromJson(shadowCacheContent, listType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same three-stage flow as getLiveCategories, for action get_vod_categories, producing
     * PanelMoviePojo entries; the cache key differs only in the action parameter.
     */
    public final ArrayList<PanelMoviePojo> getVodCategories() {
        String apiUrl = this.serverUrl + this.apiEndpoint;
        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        apiUrlBuilder.addQueryParameter("username", this.username);
        apiUrlBuilder.addQueryParameter("action", "get_vod_categories");
        apiUrlBuilder.addQueryParameter("password", this.password);
        HttpUrl httpUrl = apiUrlBuilder.build();
        Request.Builder builder = new Request.Builder();

        String apiSource = httpUrl.toString();
        builder.url(apiSource);
        builder.addHeader("Connection", "keep-alive");
        builder.addHeader("Accept", "*/*");
        builder.addHeader("Accept-Encoding", "identity");
        builder.addHeader("User-Agent", this.userAgent);
        Request request = builder.build();

        String cacheTag = this.cacheDir;
        CacheManager cacTtl = this.cacheStore;

        // An unexpired entry is used first; a null result sends the method to the network branch.
        JSONArray cacheContentArray =
            CacheManager.readCacheArray(cacheTag, apiSource, false);
        try {
            if (cacheContentArray != null) {
                String cacheContent = cacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listType = new VodCategoriesArrayType().getType();
                ArrayList<PanelMoviePojo> plArrayList =
                    gson.fromJson(cacheContent, listType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } else {
                Response response =
                    createHttpClient().newCall(request).execute();
                try {
                    if (response.code() == 200) {
                        String data = "";
                        try {
                            ResponseBody body = response.body();
                            data = body != null ? body.string() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ArrayList<PanelMoviePojo> plArrayList = null;
                        try {
                            GsonBuilder newGB = new GsonBuilder();
                            newGB.enableComplexMapKeySerialization();
                            newGB.disableHtmlEscaping();
                            newGB.setLenient();
                            newGB.serializeNulls();
                            Gson gson = newGB.create();
                            // Failures while mapping the body are printed and leave the list null,
                            // which skips the write-back and falls through to the expired copy.
                            Type listType = new VodCategoriesBodyType().getType();
                            plArrayList = gson.fromJson(data, listType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (plArrayList != null && plArrayList.size() > 1) {
                            // The body is stored with a one-week lifetime only after it parsed
                            // into more than one element.
                            int fileDurationInMins = 10080;
                            cacTtl.writeCacheAsync(
                                fileDurationInMins,
                                this.cacheDir,
                                apiSource,
                                data
                            );
                            return plArrayList;
                        }
                    }
                } finally {
                    response.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to the expired cache copy
        JSONArray shadowCacheContentArray =
            CacheManager.readCacheArray(this.cacheDir, apiSource, true);
        // Fallback to the expired copy; a list of one element or fewer is rejected here too, and
        // null is returned.
        if (shadowCacheContentArray != null) {
            try {
                String shadowCacheContent = shadowCacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listType = new VodCategoriesCacheType().getType();
                ArrayList<PanelMoviePojo> plArrayList =
                    gson.fromJson(shadowCacheContent, listType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same three-stage flow as getLiveCategories, for action get_series_categories and
     * SeriesStreamCategories entries.
     */
    public final ArrayList<SeriesStreamCategories> getSeriesCategories() {
        String apiUrl = this.serverUrl + this.apiEndpoint;
        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        apiUrlBuilder.addQueryParameter("username", this.username);
        apiUrlBuilder.addQueryParameter("action", "get_series_categories");
        apiUrlBuilder.addQueryParameter("password", this.password);
        HttpUrl httpUrl = apiUrlBuilder.build();
        Request.Builder builder = new Request.Builder();

        String apiSource = httpUrl.toString();
        builder.url(apiSource);
        builder.addHeader("Connection", "keep-alive");
        builder.addHeader("Accept", "*/*");
        builder.addHeader("Accept-Encoding", "identity");
        builder.addHeader("User-Agent", this.userAgent);
        Request request = builder.build();

        String cacheTag = this.cacheDir;
        CacheManager cacTtl = this.cacheStore;

        // An unexpired entry is used first; as elsewhere, a short entry skips the network rather
        // than refetching.
        JSONArray cacheContentArray =
            CacheManager.readCacheArray(cacheTag, apiSource, false);
        try {
            if (cacheContentArray != null) {
                String cacheContent = cacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listType = new SeriesCategoriesArrayType().getType();
                ArrayList<SeriesStreamCategories> plArrayList =
                    gson.fromJson(cacheContent, listType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } else {
                Response response =
                    createHttpClient().newCall(request).execute();
                try {
                    if (response.code() == 200) {
                        String data = "";
                        try {
                            ResponseBody body = response.body();
                            data = body != null ? body.string() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ArrayList<SeriesStreamCategories> plArrayList = null;
                        try {
                            GsonBuilder newGB = new GsonBuilder();
                            newGB.enableComplexMapKeySerialization();
                            newGB.disableHtmlEscaping();
                            newGB.setLenient();
                            newGB.serializeNulls();

                            Gson gson = newGB.create();
                            Type listType = new SeriesCategoriesBodyType().getType();
                            plArrayList = gson.fromJson(data, listType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Caches the raw body for one week only when it parsed into more than one
                        // category.
                        if (plArrayList != null && plArrayList.size() > 1) {
                            int fileDurationInMins = 10080;
                            cacTtl.writeCacheAsync(
                                fileDurationInMins,
                                this.cacheDir,
                                apiSource,
                                data
                            );

                            return plArrayList;
                        }
                    }
                } finally {
                    response.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to the expired cache copy
        JSONArray shadowCacheContentArray =
            CacheManager.readCacheArray(this.cacheDir, apiSource, true);
        // The expired copy is the last resort after any network, parse or short-list failure
        // above.
        if (shadowCacheContentArray != null) {
            try {
                String shadowCacheContent = shadowCacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listType = new SeriesCategoriesCacheType().getType();
                ArrayList<SeriesStreamCategories> plArrayList =
                    gson.fromJson(shadowCacheContent, listType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Same three-stage flow as getLiveCategories, for action get_series and SeriesStreams entries;
     * this list can be large, and the whole body is held as one string before parsing.
     */
    public final ArrayList<SeriesStreams> getSeries() {
        String apiUrl = this.serverUrl + this.apiEndpoint;
        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        apiUrlBuilder.addQueryParameter("username", this.username);
        apiUrlBuilder.addQueryParameter("action", "get_series");
        apiUrlBuilder.addQueryParameter("password", this.password);
        HttpUrl httpUrl = apiUrlBuilder.build();
        Request.Builder builder = new Request.Builder();

        String apiSource = httpUrl.toString();
        builder.url(apiSource);
        builder.addHeader("Connection", "keep-alive");
        builder.addHeader("Accept", "*/*");
        builder.addHeader("Accept-Encoding", "identity");
        builder.addHeader("User-Agent", this.userAgent);
        Request request = builder.build();

        String cacheTag = this.cacheDir;
        CacheManager cacTtl = this.cacheStore;

        // An unexpired entry is used first; null sends the method to the network.
        JSONArray cacheContentArray =
            CacheManager.readCacheArray(cacheTag, apiSource, false);
        try {
            if (cacheContentArray != null) {
                String cacheContent = cacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listType = new SeriesArrayType().getType();
                ArrayList<SeriesStreams> plArrayList =
                    gson.fromJson(cacheContent, listType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } else {
                Response response =
                    createHttpClient().newCall(request).execute();
                try {
                    if (response.code() == 200) {
                        String data = "";
                        try {
                            ResponseBody body = response.body();
                            data = body != null ? body.string() : "";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ArrayList<SeriesStreams> plArrayList = null;
                        try {
                            GsonBuilder newGB = new GsonBuilder();
                            newGB.enableComplexMapKeySerialization();
                            newGB.disableHtmlEscaping();
                            newGB.setLenient();
                            newGB.serializeNulls();
                            Gson gson = newGB.create();
                            Type listType = new SeriesBodyType().getType();
                            plArrayList = gson.fromJson(data, listType);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // One-week write-back of the raw body, started in the background before
                        // the list is returned.
                        if (plArrayList != null && plArrayList.size() > 1) {
                            int fileDurationInMins = 10080;
                            cacTtl.writeCacheAsync(
                                fileDurationInMins,
                                this.cacheDir,
                                apiSource,
                                data
                            );
                            return plArrayList;
                        }
                    }
                } finally {
                    response.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fall back to the expired cache copy
        JSONArray shadowCacheContentArray =
            CacheManager.readCacheArray(this.cacheDir, apiSource, true);
        // The expired copy is tried after any failure above; null is returned if it is also
        // unusable.
        if (shadowCacheContentArray != null) {
            try {
                String shadowCacheContent = shadowCacheContentArray.toString();
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();
                Gson gson = newGB.create();
                Type listType = new SeriesCacheType().getType();
                ArrayList<SeriesStreams> plArrayList =
                    gson.fromJson(shadowCacheContent, listType);
                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Live streams use a plain JSON file named from a SHA-256 of the request URL instead of the
     * expiring cache. A file modified within the last two hours is parsed and returned; otherwise
     * the network is asked and a good reply is written to the file in the background. There is no
     * stale fallback: a non-200 status, an unreadable file, a failed parse or a list of one
     * element or fewer all return null, and a fresh file that fails never leads to a network
     * retry.
     */
    public final ArrayList<LiveStreams> getLiveStreams() {
        String apiUrl = this.serverUrl + this.apiEndpoint;
        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        apiUrlBuilder.addQueryParameter("username", this.username);
        apiUrlBuilder.addQueryParameter("action", "get_live_streams");
        apiUrlBuilder.addQueryParameter("password", this.password);
        HttpUrl httpUrl = apiUrlBuilder.build();
        Request.Builder builder = new Request.Builder();

        String apiSource = httpUrl.toString();
        builder.url(apiSource);
        builder.addHeader("Connection", "keep-alive");
        builder.addHeader("Accept", "*/*");
        builder.addHeader("Accept-Encoding", "identity");
        builder.addHeader("User-Agent", this.userAgent);
        Request request = builder.build();

        PlaylistCache CacToFile = this.cacheWriter;
        String cacheTag = this.cacheDir;

        // Hashing the full URL, credentials included, gives a fixed-length string that works as a
        // file name and differs per account and server.
        String cacheApiKey = "xc-cache-" + AppUtils.sha256Hex(apiSource);
        String cacheFileExt = ".json";
        String cacheFileName = cacheApiKey + cacheFileExt;
        File localCache = new File(cacheTag, cacheFileName);

        // All three dates start as the current time; they change only when the file exists, and
        // the use test below also requires the file to exist.
        Date lastModDate = new Date();
        Date nowDate = new Date();
        Date validDate = new Date();

        // The local file is used when it is younger than two hours
        if (localCache.exists()) {
            lastModDate = new Date(localCache.lastModified());
            Date currentTime = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(currentTime);
            // Moves the limit two hours back from now. Example: a file modified 90 minutes ago is
            // after the limit and is reused; one modified 150 minutes ago is not, so the network
            // is asked.
            c.add(Calendar.HOUR, -2);
            Date shadowCacheTimeLimit = c.getTime();
            validDate = shadowCacheTimeLimit;
        }

        boolean useShadowCache = false;

        if (localCache.exists() && lastModDate.after(validDate)) {
            useShadowCache = true;
        }

        try {
            if (useShadowCache) {
                GsonBuilder newGB = new GsonBuilder();
                newGB.enableComplexMapKeySerialization();
                newGB.disableHtmlEscaping();
                newGB.setLenient();
                newGB.serializeNulls();

                Gson gson = newGB.create();

                ArrayList<LiveStreams> plArrayList = null;
                // Reads the file through a JsonReader instead of first loading it into one string.
                Reader reader = new FileReader(localCache.toString());
                Type listCacheType = new LiveChannelsCacheType().getType();

                JsonReader jsReader =
                    gson.newJsonReader(reader);

                Object parsedObject = gson.fromJson(jsReader, listCacheType);

                // Matches Gson's own check for content left after the document; anything after the
                // array throws, and the catch at the end turns that into a null result with no
                // network attempt.
                if (parsedObject != null && jsReader.peek() != JsonToken.END_DOCUMENT) {
                    throw new JsonIOException("JSON document was not fully consumed.");
                }
                plArrayList = (ArrayList<LiveStreams>) parsedObject;

                if (plArrayList != null && plArrayList.size() > 1) {
                    return plArrayList;
                }
            } else {
                Response response =
                    createHttpClient().newCall(request).execute();
                try {
                    // A non-200 status returns null at once, and the finally still closes the
                    // response.
                    if (response.code() != 200) {
                        return null;
                    }
                    ArrayList<LiveStreams> plArrayList = null;
                    String data = null;
                    try {
                        ResponseBody body = response.body();
                        // Unlike the other getters, a failed body read leaves data null; Gson
                        // returns null for a null string, so nothing is written to the file.
                        data = body != null ? body.string() : null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        GsonBuilder newGB = new GsonBuilder();
                        newGB.enableComplexMapKeySerialization();
                        newGB.disableHtmlEscaping();
                        newGB.setLenient();
                        newGB.serializeNulls();

                        Gson gson = newGB.create();
                        Type listType = new LiveChannelsBodyType().getType();
                        plArrayList = gson.fromJson(data, listType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (plArrayList != null && plArrayList.size() > 1) {
                        // The raw body is written to the file by a runnable in the background, so
                        // the list is returned before the write ends; the file's new modification
                        // time restarts the two-hour window.
                        Runnable writeOp = new StreamToFileTask(
                            CacToFile,
                            localCache,
                            data
                        );
                        ImageDownloader.runInBackground(writeOp);

                        return plArrayList;
                    }
                } finally {
                    response.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void setServerUrl(String func) {
        this.serverUrl = func;
        if (!(this.serverUrl.startsWith("http://")
                || this.serverUrl.startsWith("https://"))) {
            this.serverUrl = "http://" + this.serverUrl;
        }
        if (!this.serverUrl.endsWith("/")) {
            this.serverUrl = this.serverUrl + "/";
        }
    }

    /**
     * Gson factory that supplies EpisodeInfoTypeAdapter for EpisodeInfo values and declines every
     * other type by returning null, so Gson moves on to its next factory.
     */
    public static final class EpisodeInfoTypeAdapterFactory implements TypeAdapterFactory {

        @Override
        public final <T> TypeAdapter<T> create(
            Gson gson,
            TypeToken<T> type
        ) {
            if (type.getRawType() != EpisodeInfo.class) {
                return null;
            }
            // getDelegateAdapter skips this factory and gives the adapter Gson would otherwise
            // use; asking gson.getAdapter would come back to this factory and wrap the wrapper
            // again.
            final TypeAdapter delegate =
                gson.getDelegateAdapter(this, type);
            return (TypeAdapter<T>) new EpisodeInfoTypeAdapter(delegate);
        }

        public static final class EpisodeInfoTypeAdapter
            extends TypeAdapter<EpisodeInfo> {

            /**
             * The adapter Gson would use without this factory; it does the real reading of
             * non-array values and all writing.
             */
            public final TypeAdapter<EpisodeInfo> delegate;

            @Override
            public final void write(
                JsonWriter jsonWriter,
                EpisodeInfo episodeInfo
            ) throws IOException {
                // Writing passes straight through; only reading has special cases.
                delegate.write(jsonWriter, episodeInfo);
            }

            public EpisodeInfoTypeAdapter(TypeAdapter<EpisodeInfo> delegate) {
                this.delegate = delegate;
            }

            // An array (the panel's empty info) is skipped and read as null; unreadable values
            // are skipped too
            @Override
            public final EpisodeInfo read(
                JsonReader reader
            ) throws IOException {
                JsonToken token = reader.peek();
                java.util.Objects.requireNonNull(token);
                try {
                    // Any token other than an array start goes to the delegate, including a JSON
                    // null.
                    if (token != JsonToken.BEGIN_ARRAY) {
                        return delegate.read(reader);
                    }
                    reader.skipValue();
                } catch (Exception e) {
                    // Skipping after a failed read lets the enclosing parse continue, and the
                    // field then reads as null.
                    reader.skipValue();
                }
                return null;
            }
        }
    }
}
