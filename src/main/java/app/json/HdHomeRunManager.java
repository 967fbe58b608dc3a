/*
 * Finds HDHomeRun tuners and storage units and turns cached channel lineups into M3U playlists,
 * all through one shared instance. init must run first: it stores the context, user agent and
 * storage directory, then fetches a discover URL and fills the devices and storageDevices lists
 * that the lookup methods search. fetchDiscover and checkDeviceAuth each make one blocking HTTP
 * GET with the same headers through createHttpClient, after cloudUrl has had the chance to point
 * the cloud hosts elsewhere. buildPlaylist reads a lineup file saved under storageDir and writes
 * one EXTINF entry plus its stream URL per channel. Most failures are printed and end in null,
 * false or empty lists rather than being thrown.
 */
package app.json;

import android.content.Context;
import android.os.StrictMode;
import android.text.TextUtils;

import app.playlist.PrefsHelper;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.PlaylistCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import network.HttpClientFactory;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.keys.GenreParser;

public final class HdHomeRunManager {
    /**
     * Set by init; createHttpClient and the user-agent lookups pass it on, so init has to run
     * before them.
     */
    public Context context;
    /**
     * Tuners from the last init, in the order the discover reply listed them; only entries that
     * carried a DeviceID are added.
     */
    public final ArrayList<TunerModels.HdHomeRunDevice> devices = new ArrayList();
    /**
     * Entries from the last init that carry a StorageID; a unit with both IDs sits here and in
     * devices as the same object.
     */
    public final ArrayList<TunerModels.HdHomeRunDevice> storageDevices = new ArrayList();
    public static HdHomeRunManager instance = null;
    /**
     * The DiscoverURL most recently recorded by init; fetchDiscover falls back to it when handed
     * null, and it stays empty until init records one.
     */
    public String lastDiscoverUrl = "";
    /**
     * Re-read from preferences before each request and sent as the User-Agent header.
     */
    public String userAgent;
    /**
     * Directory under the app's files dir, set by init, where readMasterFile looks for lineup
     * files.
     */
    public String storageDir;
    public final PlaylistCache versionInfo = PlaylistCache.getInstance();
    public final CacheManager settings = CacheManager.getInstance();

    public HdHomeRunManager() {
    }

    /**
     * The maker's cloud hosts (my.hdhomerun.com, api.hdhomerun.com) as the setting hdhomerun.cloud
     * names them: a system property that points them at another server, such as a stand-in on
     * this machine. Unset, the URL is kept.
     */
    public static String cloudUrl(String url) {
        String cloud = System.getProperty("hdhomerun.cloud");
        if (url == null || TextUtils.isEmpty(cloud)) {
            return url;
        }
        // Only a leading http or https scheme plus one of the two hosts is replaced, once, and the
        // path and query are kept; a trailing slash on the setting is dropped so the path's own
        // leading slash is not doubled.
        return url.replaceFirst("^https?://(my|api)\\.hdhomerun\\.com", cloud.replaceAll("/$", ""));
    }

    /**
     * Lazily creates the one shared instance; synchronized so that two threads cannot each create
     * their own.
     */
    public static synchronized HdHomeRunManager getInstance() {
        if (instance == null) {
            instance = new HdHomeRunManager();
        }

        // Runs on every call, not only on creation, and lifts StrictMode's thread checks for the
        // calling thread so the blocking network and file calls that follow are not flagged there.
        StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).permitAll().build());
        return instance;
    }

    /**
     * Collects each tuner's BaseURL in list order; a tuner whose discover entry had no BaseURL
     * contributes a null entry.
     */
    public ArrayList<String> getBaseUrls() {
        ArrayList<String> baseUrls = new ArrayList();
        if (this.devices != null) {
            for(int x = 0; x < this.devices.size(); ++x) {
                baseUrls.add(((TunerModels.HdHomeRunDevice)this.devices.get(x)).BaseURL);
            }
        } else
            baseUrls = null;

        return baseUrls;
    }

    /**
     * Returns the first tuner whose BaseURL equals the argument; a null argument never matches, so
     * it gives null.
     */
    public TunerModels.HdHomeRunDevice findDeviceByBaseUrl(String baseUrl) {
        if (this.devices != null) {
            for(int x = 0; x < this.devices.size(); ++x) {
                if (baseUrl != null && baseUrl.equals(((TunerModels.HdHomeRunDevice)this.devices.get(x)).BaseURL)) {
                    return (TunerModels.HdHomeRunDevice)this.devices.get(x);
                }
            }
        }

        return null;
    }

    public int getDeviceCount() {
        return this.devices != null ? this.devices.size() : 0;
    }

    /**
     * Returns the first storage unit with an equal StorageID, or null. Every entry has a non-null
     * StorageID because init adds only those, so the equals call always has a receiver.
     */
    public TunerModels.HdHomeRunDevice findDeviceByStorageId(String storageId) {
        if (this.storageDevices != null) {
            for(int x = 0; x < this.storageDevices.size(); ++x) {
                if (((TunerModels.HdHomeRunDevice)this.storageDevices.get(x)).StorageID.equals(storageId)) {
                    return (TunerModels.HdHomeRunDevice)this.storageDevices.get(x);
                }
            }
        }

        return null;
    }

    /**
     * Builds an M3U playlist from the lineup JSON saved for a device. It reads the cached text,
     * parses it with Gson as a lineup list, then for each entry that has a URL appends an EXTINF
     * line and puts the URL on the line after it. It returns null when the file is empty or does
     * not parse, or when no entry had a URL.
     */
    public static String buildPlaylist(String deviceId) {
        // Goes through getInstance, so the file is read from the storage directory that init set
        // on the shared instance.
        String lineupJson = getInstance().readMasterFile(deviceId);
        String lineupPlaylist = null;
        String lineupStr = "#EXTM3U";

        List lineupList;
        try {
            GsonBuilder builder = new GsonBuilder();
            builder.setLenient();
            builder.serializeNulls();
            Gson gson = builder.create();
            Type lineupListType = (new LineupListTypeToken()).getType();
            lineupList = (List)gson.fromJson(lineupJson, lineupListType);
        } catch (Exception e) {
            e.printStackTrace();
            lineupList = null;
        }

        // A null or empty list skips the loop, and lineupPlaylist stays null.
        if (lineupList != null && lineupList.size() > 0) {
            for(int x = 0; x < lineupList.size(); ++x) {
                if (lineupList.get(x) != null && !TextUtils.isEmpty(((TunerModels.HdHomeRunLineup)lineupList.get(x)).URL)) {
                    String number = ((TunerModels.HdHomeRunLineup)lineupList.get(x)).GuideNumber;
                    String name = ((TunerModels.HdHomeRunLineup)lineupList.get(x)).GuideName;
                    String tvg = ((TunerModels.HdHomeRunLineup)lineupList.get(x)).EpgId;
                    String logo = ((TunerModels.HdHomeRunLineup)lineupList.get(x)).ChannelLogo;
                    String group = ((TunerModels.HdHomeRunLineup)lineupList.get(x)).Group;
                    // Example: an entry with GuideNumber 5.1, EpgId e5, Group News and URL u adds
                    // #EXTINF:-1 tvg-chno="5.1" tvg-id="e5" tvg-name="N" tvg-logo="…"
                    // group-title="News",N where N is GenreParser.parse(GuideName), then u on the
                    // next line. A missing field prints as the text null through %s.
                    lineupStr = lineupStr.trim() + "\n" + String.format("#EXTINF:-1 tvg-chno=\"%s\" tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s", number, tvg, GenreParser.parse(name), logo, group, GenreParser.parse(name)).trim() + "\n" + ((TunerModels.HdHomeRunLineup)lineupList.get(x)).URL.trim();
                }
            }

            // If nothing was added after the header, null is returned rather than a playlist with
            // no channels.
            lineupPlaylist = lineupStr.trim().equals("#EXTM3U") ? null : lineupStr;
        }

        return lineupPlaylist;
    }

    /**
     * Reads the file named deviceId plus _MASTER from storageDir. Any exception gives an empty
     * string, which Gson turns into null, so buildPlaylist then returns null.
     */
    public String readMasterFile(String deviceId) {
        String lineupJsonStr = "";

        try {
            lineupJsonStr = CacheManager.readCacheString(this.storageDir, deviceId + "_MASTER", false);
        } catch (Exception e) {
            e.printStackTrace();
            lineupJsonStr = "";
        }

        return lineupJsonStr;
    }

    /**
     * Builds a client from the shared factory's client for this context, keeping its settings and
     * turning on retry after connection failures.
     */
    public final OkHttpClient createHttpClient() {
        OkHttpClient baseClient = HttpClientFactory.getInstance().getClient(this.context);
        OkHttpClient.Builder builder = new OkHttpClient.Builder(baseClient);
        builder.retryOnConnectionFailure(true);
        return builder.build();
    }

    /**
     * Fetches one discover document and parses it. A URL that is neither the cloud discover
     * address nor ends in .json gets discover.json appended with exactly one slash between: a base
     * ending in / gains discover.json, one without gains /discover.json. The parsed object is
     * returned only for a 200 reply that Gson turns into a non-null value; any other status, an
     * empty body or an exception during the request gives null.
     */
    public TunerModels.HdHomeRunDiscover fetchDiscover(String discoverUrl) {
        if (discoverUrl != null && !discoverUrl.equals("http://my.hdhomerun.com/discover") && !discoverUrl.endsWith(".json")) {
            if (discoverUrl.endsWith("/")) {
                discoverUrl = discoverUrl + "discover.json";
            } else {
                discoverUrl = discoverUrl + "/discover.json";
            }
        }

        // A null URL is replaced by the last DiscoverURL that init recorded, when there is one.
        if (discoverUrl == null && !this.lastDiscoverUrl.trim().equals("")) {
            discoverUrl = this.lastDiscoverUrl;
        }
        // Read again on each call, so a changed preference applies to the next request.
        this.userAgent = PrefsHelper.getUserAgent(this.context);

        HttpUrl url = HttpUrl.parse(cloudUrl(discoverUrl));
        // An address that does not parse stops here with a NullPointerException, which is outside
        // the try below and reaches the caller.
        Objects.requireNonNull(url);
        url = url.newBuilder()
                .build();

        // Same headers as the other requests; identity encoding asks the server for an
        // uncompressed body.
        Request request = (new Request.Builder())
                .url(url.toString())
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("User-Agent", this.userAgent)
                .build();
        String jsonString = "";
        TunerModels.HdHomeRunDiscover discover = null;


        try {
            OkHttpClient client = this.createHttpClient();
            Call call = client.newCall(request);
            // try-with-resources closes the response, releasing its connection, on every path
            // including the early return.
            try (Response response = call.execute()) {
                // Only status 200 is read; any other status falls through to the null return.
                if (response.code() == 200) {
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            jsonString = body.string();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        GsonBuilder builder = new GsonBuilder();
                        builder.setLenient();
                        builder.serializeNulls();
                        Gson gson = builder.create();
                        Type discoverType = (new DiscoverTypeToken()).getType();
                        // Gson returns null for an empty string, so a 200 reply with no body also
                        // ends in the null return.
                        discover = (TunerModels.HdHomeRunDiscover)gson.fromJson(jsonString, discoverType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (discover != null) {
                        return discover;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Asks the cloud account API about a DeviceAuth value. It returns true only for a 200 reply
     * that parses and names an account email that is neither empty nor the literal text null; with
     * a null deviceID that alone is enough, otherwise the id must appear in AccountDeviceIDs.
     * Other outcomes, including errors while the request runs, give false.
     */
    public boolean checkDeviceAuth(String deviceAuth, String deviceID) {

        this.userAgent = PrefsHelper.getUserAgent(this.context);

        String authUrl = "https://api.hdhomerun.com/api/account?DeviceAuth=" + deviceAuth;

        HttpUrl url = HttpUrl.parse(cloudUrl(authUrl));
        url = url.newBuilder()
                .build();

        Request request = (new Request.Builder())
                .url(url.toString())
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("User-Agent", this.userAgent)
                .build();
        String jsonString = "";


        try {
            OkHttpClient client = this.createHttpClient();
            Call call = client.newCall(request);
            try (Response response = call.execute()) {
                if (response != null && response.code() == 200) {
                    try {
                        jsonString = response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TunerModels.DeviceAuth result = null;

                    try {
                        GsonBuilder builder = new GsonBuilder();
                        builder.setLenient();
                        builder.serializeNulls();
                        Gson gson = builder.create();
                        Type authType = (new DeviceAuthTypeToken()).getType();
                        result = (TunerModels.DeviceAuth)gson.fromJson(jsonString, authType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (result == null) {
                        return false;
                    }

                    if (!TextUtils.isEmpty(result.AccountEmail) && !result.AccountEmail.equals("null")) {
                        if (deviceID == null) {
                            return true;
                        }

                        // A reply that lists no devices cannot contain deviceID, so it fails
                        // early.
                        if (result.AccountDeviceIDs == null || result.AccountDeviceIDs.size() <= 0) {
                            return false;
                        }

                        // Matching is exact and case-sensitive; null entries in the list are
                        // skipped.
                        for(int x = 0; x < result.AccountDeviceIDs.size(); ++x) {
                            if (result.AccountDeviceIDs.get(x) != null) {
                                String device = result.AccountDeviceIDs.get(x);
                                if (result.AccountDeviceIDs.get(x).equals(deviceID)) {
                                    return true;
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Prepares the shared instance and refills the device lists from a discover URL, blocking on
     * the network. Null selects the cloud discover address; anything else is normalized to end in
     * discover.json, the same way fetchDiscover does it.
     */
    public void init(Context context, String discoverUrl) {
        this.context = context;
        if (discoverUrl == null) {
            discoverUrl = "http://my.hdhomerun.com/discover";
        } else if (!discoverUrl.equals("http://my.hdhomerun.com/discover") && !discoverUrl.endsWith(".json")) {
            if (discoverUrl.endsWith("/")) {
                discoverUrl = discoverUrl + "discover.json";
            } else {
                discoverUrl = discoverUrl + "/discover.json";
            }
        }

        StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).permitAll().build());
        this.userAgent = PrefsHelper.getUserAgent(this.context);
        PlaylistCache.getCachePath(context);
        // Has to be set before buildPlaylist or readMasterFile run, since both read files from
        // here.
        this.storageDir = context.getFilesDir().getAbsolutePath() + "/tempdata/hdhr/";
        // Cleared before the request, so a failed or non-200 discover leaves both lists empty
        // rather than holding the previous results.
        this.devices.clear();
        this.storageDevices.clear();


        HttpUrl url = HttpUrl.parse(cloudUrl(discoverUrl));
        Objects.requireNonNull(url);
        url = url.newBuilder()
                .build();

        Request request = (new Request.Builder())
                .url(url.toString())
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("User-Agent", this.userAgent)
                .build();

        try {
            OkHttpClient client = this.createHttpClient();
            Call call = client.newCall(request);
            try (Response response = call.execute()) {
                if (response.code() == 200) {
                    String jsonString = "";

                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            jsonString = body.string();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A single device object is wrapped so it parses as an array
                    if ((new JSONTokener(jsonString)).nextValue() instanceof JSONObject) {
                        // For example a body {…} becomes […]. Text that is empty or not JSON has
                        // already thrown in the check above, and the outer catch then ends init
                        // with empty lists.
                        jsonString = "[" + jsonString + "]";
                    }

                    try {
                        JSONArray jr = new JSONArray(jsonString);

                        // Each field is read on its own, so a missing key leaves only that field
                        // null and the entry is still kept.
                        for(int x = 0; x < jr.length(); ++x) {
                            JSONObject jo = jr.getJSONObject(x);
                            TunerModels.HdHomeRunDevice hDevice = new TunerModels.HdHomeRunDevice();

                            try {
                                hDevice.DeviceID = jo.getString("DeviceID");
                            } catch (Exception ignored) {
                            }

                            try {
                                hDevice.LocalIP = jo.getString("LocalIP");
                            } catch (Exception ignored) {

                            }

                            // A DiscoverURL in the entry is taken when present. A missing key
                            // reaches the JSONException branch, which uses the requested URL only
                            // when that URL ends in discover.json.
                            try {
                                String d = jo.getString("DiscoverURL");
                                if (d != null || !discoverUrl.endsWith("discover.json")) {
                                    hDevice.DiscoverURL = jo.getString("DiscoverURL");
                                } else {
                                    hDevice.DiscoverURL = discoverUrl;
                                }

                                // Later entries overwrite this, so after the loop it holds the
                                // DiscoverURL of the last entry that set one.
                                this.lastDiscoverUrl = hDevice.DiscoverURL;
                            } catch (JSONException e) {
                                e.getMessage();
                                String d = discoverUrl;
                                if (discoverUrl.endsWith("discover.json")) {
                                    hDevice.DiscoverURL = discoverUrl;
                                    this.lastDiscoverUrl = d;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                hDevice.LineupURL = jo.getString("LineupURL");
                            } catch (Exception ignored) {
                            }

                            try {
                                hDevice.BaseURL = jo.getString("BaseURL");
                            } catch (Exception ignored) {
                            }

                            try {
                                hDevice.StorageID = jo.getString("StorageID");
                            } catch (Exception ignored) {
                            }

                            try {
                                hDevice.StorageURL = jo.getString("StorageURL");
                            } catch (Exception ignored) {
                            }

                            // An entry with both IDs lands in both lists; an entry with neither is
                            // dropped.
                            if (hDevice.StorageID != null) {
                                this.storageDevices.add(hDevice);
                            }

                            if (hDevice.DeviceID != null) {
                                this.devices.add(hDevice);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
