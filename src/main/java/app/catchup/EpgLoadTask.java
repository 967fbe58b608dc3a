/*
 * Loads the archived programmes of one channel for a catch-up grid by one of two paths, chosen
 * from the fragment's account fields. A portal account asks the portal for each of the last five
 * days and keeps items marked as archived. Otherwise, Xtream credentials are read from the
 * activity's intent, and the schedule comes from a fresh cache entry, the server, or an expired
 * cache entry. Both paths build two movie objects per programme: one goes into a local list for
 * the grid adapter, the other into fragment.movieList.
 */
package app.catchup;

import android.text.TextUtils;
import android.util.Base64;


import app.json.EpgResponseType;
import app.json.LiveStreamsEpgTypeA;
import app.json.LiveStreamsEpgTypeB;
import app.json.LiveStreamsEpgTypeC;
import app.json.PortalClient;
import app.json.XtreamApiClient;
import app.playlist.PrefsHelper;

import com.solrorio.tuner.model.LiveStreamsEpg;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.model.pojo.EpgListingPojo;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.vod.catchup.VerticalGridFragment;
import com.solrorio.tuner.vod.model.VodMovieFactory;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Fills a fragment's catch-up list for one channel. Error screens are posted with runOnUiThread.
 * The entrance transition is started once at the end of either branch.
 */
public final class EpgLoadTask
implements Runnable {
    /**
     * Supplies the account fields, the channel movie, and the movieList and adapter that run
     * fills.
     */
    public final VerticalGridFragment fragment;

    public EpgLoadTask(VerticalGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        VerticalGridFragment fragment = this.fragment;
        // The portal path runs only when userName is null and both macAddress and token are set;
        // every other combination takes the Xtream path, including a null userName with a missing
        // token.
        if (fragment.userName == null && fragment.macAddress != null && fragment.token != null) {
            // portal (MAC) account: load the archive schedule of the last five days
            PortalClient portalClient = PortalClient.getInstance();
            // Reconnects only when a client exists, its time since the last request is above 1,
            // and it reports no watchdog events; a failed connect posts the auth error screen, and
            // the day loop below still runs.
            if (portalClient != null && portalClient.getTimeSinceLastRequest() > 1L && TextUtils.isEmpty(portalClient.getWatchdogEvents())) {
                int activeIndex = PrefsHelper.getActiveIndex(fragment.getActivity());
                if (!PortalClient.connectService(fragment.getActivity(), portalClient, activeIndex, null)) {
                    fragment.getActivity().runOnUiThread(new AuthErrorRunnable(fragment));
                }
            }
            // Raw list of movies for the adapter, ordered by day with the oldest first, then in
            // server order within a day.
            ArrayList list = new ArrayList<>();
            String channelId = fragment.movie.getVideoUrl();
            DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Offsets run from four days back to today; for example, on day 10 of a month the
            // requests cover days 6 to 10.
            int[] dayOffsets = {-4, -3, -2, -1, 0};
            for (int i = 0; i < 5; i++) {
                int dayOffset = dayOffsets[i];
                // A fresh Calendar for each day keeps every offset relative to now instead of
                // adding the offsets up.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
                String day = dayFormat.format(calendar.getTime());
                // Each request goes to the client's baseUrl plus endpointPath, with the portal EPG
                // query and the channel id taken from the movie's video URL.
                HttpUrl.Builder urlBuilder = HttpUrl.get(new StringBuilder().append(portalClient.baseUrl).append(portalClient.endpointPath).toString()).newBuilder().addQueryParameter("type", "epg");
                urlBuilder.addQueryParameter("action", "get_simple_data_table");
                urlBuilder.addQueryParameter("ch_id", channelId);
                HttpUrl url = urlBuilder.addQueryParameter("date", day).addQueryParameter("JsHttpRequest", "1-xml").build();
                Request request = new Request.Builder().url(url.toString()).build();
                TunerModels.EpgItem[] data = null;
                // try-with-resources closes the response; a non-200 status, a read or parse
                // failure, or a wrong js type all leave data null, and that day is skipped.
                try (Response response = portalClient.buildHttpClient().newCall(request).execute()) {
                    if (response.code() == 200) {
                        String body;
                        try {
                            ResponseBody responseBody = response.body();
                            // A failed read sets body to null, and an empty body stays empty; Gson
                            // returns null for both, so svrResponse is null and data stays null.
                            body = responseBody != null ? responseBody.string() : "";
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                            body = null;
                        }
                        // Parsing is lenient and uses the portal's NullSafeTypeAdapterFactory,
                        // while EpgResponseType supplies the generic type to read.
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.enableComplexMapKeySerialization();
                        gsonBuilder.disableHtmlEscaping();
                        gsonBuilder.setLenient();
                        gsonBuilder.registerTypeAdapterFactory(new PortalClient.NullSafeTypeAdapterFactory());
                        gsonBuilder.serializeNulls();
                        TunerModels.SvrResponse svrResponse = (TunerModels.SvrResponse) gsonBuilder.create()
                                .fromJson(body, new EpgResponseType().getType());
                        if (svrResponse != null) {
                            // js is cast to simple_data_epg; a ClassCastException lands in the
                            // catch below.
                            data = ((TunerModels.simple_data_epg) svrResponse.js).data;
                        }
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    data = null;
                }
                if (data != null) {
                    for (TunerModels.EpgItem item : data) {
                        if (item.mark_archive.equals("1")) {
                            String name = item.name;
                            String descr = item.descr;
                            String duration = item.duration;
                            String time = item.time;
                            // The media path is built from the item id; for example, id 42 gives
                            // auto /media/42.mpg.
                            String mediaUrl = new StringBuilder("auto /media/").append(item.id).append(".mpg").toString();
                            int minutes;
                            if (!TextUtils.isEmpty(descr)) {
                                try {
                                    // duration is treated as seconds and truncated to whole
                                    // minutes, so 5430 gives 90; a non-numeric value gives 0.
                                    minutes = Integer.valueOf(duration).intValue() / 60;
                                }
                                catch (Exception exception) {
                                    exception.printStackTrace();
                                    minutes = 0;
                                }
                            } else {
                                minutes = 0;
                            }
                            // The adapter copy shows the time plus minutes, e.g. 20:00 (90m),
                            // while the movieList copy keeps the raw duration, e.g. 20:00 (5430).
                            list.add(VodMovieFactory.createMovie(name, descr, time + " (" + minutes + "m)", mediaUrl,
                                    fragment.movie.getCardImageUrl(), fragment.movie.getBgImageUrl(), "", 0, 0, Long.MIN_VALUE, 0L));
                            fragment.movieList.addMovie(VodMovieFactory.createMovie(name, descr, time + " (" + duration + ")", mediaUrl,
                                    fragment.movie.getCardImageUrl(), fragment.movie.getBgImageUrl(), "", 0, 0, Long.MIN_VALUE, 0L));
                        }
                    }
                }
            }
            // If no day yields an archived item, the no-schedule screen is shown and the loop
            // below posts nothing.
            if (list.size() <= 0) {
                fragment.getActivity().runOnUiThread(new NoScheduleRunnable(fragment));
            }
            for (int i = 0; i < list.size(); i++) {
                // Every AddItemRunnable shares this list and reads one index; the list is not
                // changed after posting, so each index is still valid when it runs on the UI
                // thread.
                fragment.getActivity().runOnUiThread(new AddItemRunnable(fragment, list, i));
            }
        } else {
            // Xtream account: load the EPG from the cache or the server
            String streamId = fragment.movie.getVideoUrl();
            ArrayList list = new ArrayList<>();
            PrefsHelper.prepare(fragment.getActivity());
            // host, username and password come from the activity's intent; the client gets trimmed
            // credentials, while the timeshift URL below uses them as given.
            String host = fragment.getActivity().getIntent().getStringExtra("host");
            String username = fragment.getActivity().getIntent().getStringExtra("username");
            String password = fragment.getActivity().getIntent().getStringExtra("password");
            String macAddress = fragment.getActivity().getIntent().getStringExtra("macaddress");
            String token = fragment.getActivity().getIntent().getStringExtra("token");
            // The client is a shared instance, so the server URL and credentials set here replace
            // any earlier ones.
            XtreamApiClient client = XtreamApiClient.getInstance();
            client.setServerUrl(host);
            String trimmedUsername = username.trim();
            String trimmedPassword = password.trim();
            client.username = trimmedUsername;
            client.password = trimmedPassword;
            client.init(fragment.getActivity());
            HttpUrl.Builder urlBuilder = HttpUrl.get(client.serverUrl + client.apiEndpoint).newBuilder();
            urlBuilder.addQueryParameter("username", client.username);
            urlBuilder.addQueryParameter("password", client.password);
            // The request URL carries the credentials, the action and the stream id, and it also
            // serves as the cache key within client.cacheDir.
            HttpUrl url = urlBuilder.addQueryParameter("action", "get_simple_data_table").addQueryParameter("stream_id", streamId).build();
            String requestUrl = url.toString();
            // Accept-Encoding identity asks the server for an uncompressed body.
            Request request = new Request.Builder().url(requestUrl)
                    .addHeader("Connection", "keep-alive")
                    .addHeader("Accept", "*/*")
                    .addHeader("Accept-Encoding", "identity")
                    .addHeader("User-Agent", client.userAgent)
                    .build();
            String cacheKey = client.cacheDir;
            CacheManager cache = client.cacheStore;
            // When this read returns an entry, the server is not asked at all, even if the entry
            // holds too few programmes; the expired-entry read below is then the only other
            // source.
            JSONObject cached = CacheManager.readCacheObject(cacheKey, requestUrl, false);
            LiveStreamsEpg epg = null;
            boolean loaded = false;
            try {
                if (cached != null) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.enableComplexMapKeySerialization();
                    gsonBuilder.disableHtmlEscaping();
                    gsonBuilder.setLenient();
                    gsonBuilder.serializeNulls();
                    epg = (LiveStreamsEpg) gsonBuilder.create().fromJson(cached.toString(), new LiveStreamsEpgTypeA().getType());
                    // A listing with one or no entries counts as not loaded, so a single programme
                    // sends control to the fallback.
                    if (epg != null && epg.getEpgListingPojos() != null && epg.getEpgListingPojos().size() > 1) {
                        loaded = true;
                    }
                } else {
                    try (Response response = client.createHttpClient().newCall(request).execute()) {
                        if (response.code() == 200) {
                            String body;
                            try {
                                ResponseBody responseBody = response.body();
                                if (responseBody != null) {
                                    body = responseBody.string();
                                } else {
                                    body = "";
                                }
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                                body = "";
                            }
                            try {
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.enableComplexMapKeySerialization();
                                gsonBuilder.disableHtmlEscaping();
                                gsonBuilder.setLenient();
                                gsonBuilder.serializeNulls();
                                epg = (LiveStreamsEpg) gsonBuilder.create().fromJson(body, new LiveStreamsEpgTypeB().getType());
                            }
                            catch (Exception exception) {
                                exception.printStackTrace();
                                epg = null;
                            }
                            if (epg != null && epg.getEpgListingPojos() != null && epg.getEpgListingPojos().size() > 1) {
                                // Only a listing of more than one entry is written to the cache,
                                // asynchronously, under the same URL key.
                                cache.writeCacheAsync(60, client.cacheDir, requestUrl, body);
                                loaded = true;
                            }
                        }
                    }
                }
            }
            catch (Exception exception) {
                // Network failures and exceptions from the cached parse end here with loaded
                // false, so the fallback runs.
                exception.printStackTrace();
                loaded = false;
            }
            if (!loaded) {
                // fall back to an expired cache entry
                JSONObject expired = CacheManager.readCacheObject(client.cacheDir, requestUrl, true);
                if (expired != null) {
                    try {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.enableComplexMapKeySerialization();
                        gsonBuilder.disableHtmlEscaping();
                        gsonBuilder.setLenient();
                        gsonBuilder.serializeNulls();
                        epg = (LiveStreamsEpg) gsonBuilder.create().fromJson(expired.toString(), new LiveStreamsEpgTypeC().getType());
                        if (epg == null || epg.getEpgListingPojos() == null || epg.getEpgListingPojos().size() <= 1) {
                            epg = null;
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        epg = null;
                    }
                } else {
                    epg = null;
                }
            }
            // On every path, epg is now either null or holds more than one programme, so a null
            // check alone decides whether the no-schedule screen is shown.
            if (epg == null) {
                fragment.getActivity().runOnUiThread(new NoScheduleRunnable(fragment));
            } else {
                // Null entries and entries whose hasArchive is not 1 are skipped.
                for (EpgListingPojo pojo : epg.getEpgListingPojos()) {
                    if (pojo == null) {
                        continue;
                    }
                    pojo.getChannelId();
                    if (pojo.getHasArchive().intValue() != 1) {
                        pojo.getHasArchive();
                        continue;
                    }
                    pojo.getHasArchive().intValue();
                    pojo.getStart();
                    String title = pojo.getTitle();
                    String description = pojo.getDescription();
                    String start = pojo.getStart();
                    String end = pojo.getEnd();
                    if (pojo.getHasArchive().intValue() != 1) {
                        continue;
                    }
                    String id = pojo.getId();
                    // Title and description arrive Base64-encoded and are decoded with default
                    // flags as UTF-8.
                    String decodedTitle = new String(Base64.decode(title, 0), StandardCharsets.UTF_8);
                    String decodedDescription = new String(Base64.decode(description, 0), StandardCharsets.UTF_8);
                    // Both dates default to now, so if the start fails to parse, the duration
                    // comes out as 0.
                    Date startDate = new Date();
                    Date endDate = new Date();
                    DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        startDate = dateTimeFormat.parse(start);
                        endDate = dateTimeFormat.parse(end);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    long durationMinutes;
                    if (startDate != null && endDate != null) {
                        // The duration is taken before the start is shifted by
                        // VerticalGridFragment.timeoutMillis, so the shift moves the URL and the
                        // label but not the length; 20:00:00 to 21:30:00 gives 90.
                        durationMinutes = TimeUnit.MILLISECONDS.toMinutes(endDate.getTime() - startDate.getTime());
                        startDate = new Date(VerticalGridFragment.timeoutMillis + startDate.getTime());
                    } else {
                        durationMinutes = 0L;
                    }
                    // The URL start uses a fixed US 24-hour form ending in 20:00, while the label
                    // uses the default locale with a 12-hour clock, giving 8:00 PM.
                    String startParam = new SimpleDateFormat("yyyy-MM-dd:HH:mm", Locale.US).format(startDate);
                    String startLabel = new SimpleDateFormat("yyyy-MM-dd h:mm a").format(startDate);
                    String streamUrl = String.format("%s/streaming/timeshift.php?username=%s&password=%s&stream=%s&start=%s&duration=%s",
                            host, username, password, streamId, startParam, Long.valueOf(durationMinutes));
                    // When the intent carries both token and macaddress, the timeshift URL is
                    // replaced by an archive URL made of the programme id and the stream id joined
                    // by an underscore.
                    if (token != null && macAddress != null) {
                        streamUrl = String.format("http://archive/ch/%s_%s", id, streamId);
                    }
                    String subtitle = startLabel + " ( " + durationMinutes + "m )";
                    String cardImageUrl = fragment.movie.getCardImageUrl();
                    String backgroundImageUrl = fragment.movie.getBgImageUrl();
                    list.add(VodMovieFactory.createMovie(decodedTitle, decodedDescription, subtitle, streamUrl, cardImageUrl,
                            backgroundImageUrl, "", 0, 0, Long.MIN_VALUE, 0L));
                    fragment.movieList.addMovie(VodMovieFactory.createMovie(decodedTitle, decodedDescription,
                            startLabel + " ( " + durationMinutes + "m )", streamUrl, fragment.movie.getCardImageUrl(),
                            fragment.movie.getBgImageUrl(), "", 0, 0, Long.MIN_VALUE, 0L));
                }
                // Items are added to the adapter directly from this thread, after the empty check.
                if (list.size() <= 0) {
                    fragment.getActivity().runOnUiThread(new NoScheduleRunnable(fragment));
                }
                for (int i = 0; i < list.size(); i++) {
                    fragment.adapter.add(list.get(i));
                }
            }
        }
        // Runs after either path, including when an error screen has already been posted.
        fragment.startEntranceTransition();
    }
}
