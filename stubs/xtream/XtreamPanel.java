package stubs.xtream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for an Xtream Codes panel, which can't be had here. It serves, from its own data file
 * (stubs/xtream/data.json: accounts, live/VOD/series categories and streams, a repeating programme
 * schedule per live channel), what the app calls: player_api.php (login with user_info and
 * server_info, get_live_categories, get_live_streams, get_vod_categories, get_vod_streams,
 * get_vod_info, get_series_categories, get_series, get_series_info, get_simple_data_table),
 * panel_api.php, get.php (M3U), xmltv.php and the stream paths (/live, /movie, /series,
 * /streaming/timeshift.php). Each answer is computed from the data and the request.
 *
 * Start by hand: java -cp "$(cat target/cp.txt)" stubs/xtream/XtreamPanel.java 8080 [data.json]
 */
public final class XtreamPanel {

    public static final String DEFAULT_DATA = "stubs/xtream/data.json";

    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, AtomicInteger> activeConnections = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private XtreamPanel(JsonObject data, int port) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    /** Starts a panel on the given port (0 = a free one) serving stubs/xtream/data.json. */
    public static XtreamPanel start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA));
    }

    public static XtreamPanel start(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            XtreamPanel panel = new XtreamPanel(JsonParser.parseReader(reader).getAsJsonObject(), port);
            panel.server.start();
            return panel;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        XtreamPanel panel = start(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("Xtream panel on " + panel.baseUrl() + " (player_api.php, get.php, xmltv.php, /live/...)");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.endsWith("/player_api.php")) {
                playerApi(ex, q);
            } else if (path.endsWith("/panel_api.php")) {
                panelApi(ex, q);
            } else if (path.endsWith("/get.php")) {
                playlist(ex, q);
            } else if (path.endsWith("/xmltv.php")) {
                xmltv(ex, q);
            } else if (path.endsWith("/streaming/timeshift.php")) {
                JsonObject account = account(q.get("username"), q.get("password"));
                stream(ex, account, "live", q.get("stream"));
            } else {
                // /live|movie|series/USER/PASS/ID.EXT, or /USER/PASS/ID (live, no prefix)
                String[] parts = path.substring(1).split("/");
                if (parts.length == 4) {
                    stream(ex, account(parts[1], parts[2]), parts[0], stripExtension(parts[3]));
                } else if (parts.length == 3) {
                    stream(ex, account(parts[0], parts[1]), "live", stripExtension(parts[2]));
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- player_api.php ----

    private void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject account = account(q.get("username"), q.get("password"));
        String action = q.get("action");
        if (account == null) {
            // Unknown user or wrong password: the panel answers auth 0 and nothing else
            JsonObject denied = new JsonObject();
            JsonObject userInfo = new JsonObject();
            userInfo.addProperty("auth", 0);
            denied.add("user_info", userInfo);
            json(ex, action == null ? denied : new JsonArray());
            return;
        }
        if (action == null || action.isEmpty()) {
            json(ex, login(ex, account));
            return;
        }
        if (!active(account)) {
            json(ex, new JsonArray());
            return;
        }
        switch (action) {
            case "get_live_categories":
                json(ex, categories("live_categories"));
                break;
            case "get_vod_categories":
                json(ex, categories("vod_categories"));
                break;
            case "get_series_categories":
                json(ex, categories("series_categories"));
                break;
            case "get_live_streams":
                json(ex, liveStreams(q.get("category_id")));
                break;
            case "get_vod_streams":
                json(ex, vodStreams(q.get("category_id")));
                break;
            case "get_vod_info":
                json(ex, vodInfo(q.get("vod_id")));
                break;
            case "get_series":
                json(ex, seriesList(q.get("category_id")));
                break;
            case "get_series_info":
                json(ex, seriesInfo(q.get("series_id")));
                break;
            case "get_simple_data_table":
                json(ex, epgTable(q.get("stream_id")));
                break;
            default:
                json(ex, new JsonArray());
        }
    }

    private JsonObject login(HttpExchange ex, JsonObject account) {
        long now = System.currentTimeMillis() / 1000L;
        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("username", str(account, "username"));
        userInfo.addProperty("password", str(account, "password"));
        userInfo.addProperty("message", "");
        userInfo.addProperty("auth", active(account) ? 1 : 0);
        userInfo.addProperty("status", status(account));
        userInfo.addProperty("exp_date", str(account, "exp_date"));
        userInfo.addProperty("is_trial", account.get("is_trial").getAsBoolean() ? "1" : "0");
        userInfo.addProperty("active_cons", String.valueOf(connections(str(account, "username")).get()));
        userInfo.addProperty("created_at", str(account, "created_at"));
        userInfo.addProperty("max_connections", str(account, "max_connections"));
        userInfo.add("allowed_output_formats", account.get("allowed_output_formats"));

        // The server's own address is the one the request came in on
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + port();
        int colon = host.lastIndexOf(':');
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("url", colon > 0 ? host.substring(0, colon) : host);
        serverInfo.addProperty("port", colon > 0 ? host.substring(colon + 1) : "80");
        // The HTTPS port, RTMP port and protocol are fixed values here for every request, whereas
        // a real panel reports the ports and protocol it is configured with.
        serverInfo.addProperty("https_port", "443");
        serverInfo.addProperty("server_protocol", "http");
        serverInfo.addProperty("rtmp_port", "0");
        serverInfo.addProperty("timezone", data.get("timezone").getAsString());
        serverInfo.addProperty("timestamp_now", now);
        serverInfo.addProperty("time_now", format("yyyy-MM-dd HH:mm:ss", now));

        JsonObject answer = new JsonObject();
        answer.add("user_info", userInfo);
        answer.add("server_info", serverInfo);
        return answer;
    }

    private JsonArray categories(String key) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(key)) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("parent_id", 0);
            out.add(c);
        }
        return out;
    }

    private String categoryName(String key, String id) {
        for (JsonElement e : data.getAsJsonArray(key)) {
            if (str(e.getAsJsonObject(), "category_id").equals(id)) {
                return str(e.getAsJsonObject(), "category_name");
            }
        }
        return "";
    }

    private JsonArray liveStreams(String categoryId) {
        JsonArray out = new JsonArray();
        int num = 0;
        for (JsonElement e : data.getAsJsonArray("live_streams")) {
            JsonObject s = e.getAsJsonObject();
            num++;
            if (categoryId != null && !categoryId.equals(str(s, "category_id"))) continue;
            out.add(liveStream(s, num));
        }
        return out;
    }

    private JsonObject liveStream(JsonObject s, int num) {
        JsonObject o = new JsonObject();
        o.addProperty("num", String.valueOf(num));
        o.addProperty("name", str(s, "name"));
        o.addProperty("stream_type", "live");
        o.addProperty("stream_id", str(s, "stream_id"));
        // Every channel gets an empty icon and the same fixed "added" time, whereas a real panel
        // reports each channel's own logo URL and the time the channel was added.
        o.addProperty("stream_icon", "");
        o.addProperty("epg_channel_id", str(s, "epg_channel_id"));
        o.addProperty("added", "1700000000");
        o.addProperty("category_id", str(s, "category_id"));
        o.addProperty("category_name", categoryName("live_categories", str(s, "category_id")));
        o.addProperty("custom_sid", "");
        o.addProperty("tv_archive", s.get("tv_archive_duration").getAsInt() > 0 ? "1" : "0");
        o.addProperty("direct_source", "");
        o.addProperty("tv_archive_duration", str(s, "tv_archive_duration"));
        return o;
    }

    private JsonArray vodStreams(String categoryId) {
        JsonArray out = new JsonArray();
        int num = 0;
        for (JsonElement e : data.getAsJsonArray("vod_streams")) {
            JsonObject s = e.getAsJsonObject();
            num++;
            if (categoryId != null && !categoryId.equals(str(s, "category_id"))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("num", String.valueOf(num));
            o.addProperty("name", str(s, "name"));
            o.addProperty("stream_type", "movie");
            o.addProperty("stream_id", str(s, "stream_id"));
            o.addProperty("stream_icon", "");
            o.addProperty("rating", str(s, "rating"));
            o.addProperty("rating_5based", Math.round(Double.parseDouble(str(s, "rating")) * 5.0) / 10.0);
            o.addProperty("added", str(s, "added"));
            o.addProperty("category_id", str(s, "category_id"));
            o.addProperty("container_extension", str(s, "container_extension"));
            o.addProperty("custom_sid", "");
            o.addProperty("direct_source", "");
            out.add(o);
        }
        return out;
    }

    private JsonElement vodInfo(String vodId) {
        JsonObject s = find("vod_streams", "stream_id", vodId);
        if (s == null) return new JsonArray();
        JsonObject info = new JsonObject();
        info.addProperty("name", str(s, "name"));
        info.addProperty("movie_image", "");
        info.addProperty("cover_big", "");
        info.addProperty("genre", str(s, "genre"));
        info.addProperty("plot", str(s, "plot"));
        info.addProperty("rating", str(s, "rating"));
        info.addProperty("youtube_trailer", "");
        info.add("backdrop_path", new JsonArray());
        JsonObject movie = new JsonObject();
        movie.addProperty("stream_id", str(s, "stream_id"));
        movie.addProperty("name", str(s, "name"));
        movie.addProperty("added", str(s, "added"));
        movie.addProperty("category_id", str(s, "category_id"));
        movie.addProperty("container_extension", str(s, "container_extension"));
        movie.addProperty("custom_sid", "");
        movie.addProperty("direct_source", "");
        JsonObject o = new JsonObject();
        o.add("info", info);
        o.add("movie_data", movie);
        return o;
    }

    private JsonArray seriesList(String categoryId) {
        JsonArray out = new JsonArray();
        int num = 0;
        for (JsonElement e : data.getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject();
            num++;
            if (categoryId != null && !categoryId.equals(str(s, "category_id"))) continue;
            out.add(seriesHeader(s, num));
        }
        return out;
    }

    private JsonObject seriesHeader(JsonObject s, int num) {
        JsonObject o = new JsonObject();
        o.addProperty("num", String.valueOf(num));
        o.addProperty("name", str(s, "name"));
        o.addProperty("stream_type", "series");
        o.addProperty("series_id", str(s, "series_id"));
        o.addProperty("cover", "");
        o.addProperty("plot", str(s, "plot"));
        o.addProperty("cast", "");
        o.addProperty("director", "");
        o.addProperty("genre", str(s, "genre"));
        o.addProperty("releaseDate", str(s, "releaseDate"));
        o.addProperty("last_modified", str(s, "last_modified"));
        o.addProperty("rating", str(s, "rating"));
        o.addProperty("category_id", str(s, "category_id"));
        o.addProperty("youtube_trailer", "");
        o.add("backdrop_path", new JsonArray());
        return o;
    }

    private JsonElement seriesInfo(String seriesId) {
        JsonObject s = find("series", "series_id", seriesId);
        if (s == null) return new JsonArray();
        JsonArray seasons = new JsonArray();
        JsonObject episodes = new JsonObject();
        for (JsonElement se : s.getAsJsonArray("seasons")) {
            JsonObject season = se.getAsJsonObject();
            int number = season.get("season_number").getAsInt();
            JsonArray list = new JsonArray();
            int episodeNum = 0;
            for (JsonElement ee : season.getAsJsonArray("episodes")) {
                JsonObject ep = ee.getAsJsonObject();
                JsonObject info = new JsonObject();
                info.addProperty("movie_image", "");
                info.addProperty("plot", str(ep, "title") + " (" + str(s, "name") + ", season " + number + ")");
                info.addProperty("releasedate", str(s, "releaseDate"));
                JsonObject o = new JsonObject();
                o.addProperty("id", str(ep, "id"));
                o.addProperty("episode_num", String.valueOf(++episodeNum));
                o.addProperty("title", str(s, "name") + " - S" + pad(number) + "E" + pad(episodeNum) + " - " + str(ep, "title"));
                o.addProperty("container_extension", str(ep, "container_extension"));
                o.add("info", info);
                o.addProperty("custom_sid", "");
                o.addProperty("added", str(s, "last_modified"));
                o.addProperty("season", number);
                o.addProperty("direct_source", "");
                list.add(o);
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("air_date", str(s, "releaseDate"));
            detail.addProperty("episode_count", list.size());
            detail.addProperty("id", number);
            detail.addProperty("name", "Season " + number);
            detail.addProperty("overview", "");
            detail.addProperty("season_number", number);
            detail.addProperty("cover", "");
            detail.addProperty("cover_big", "");
            seasons.add(detail);
            episodes.add(String.valueOf(number), list);
        }
        JsonObject o = new JsonObject();
        o.add("seasons", seasons);
        o.add("info", seriesHeader(s, 0));
        o.add("episodes", episodes);
        return o;
    }

    /** Programmes of a channel's schedule, repeated from midnight UTC yesterday for two days. */
    private JsonObject epgTable(String streamId) {
        JsonArray listings = new JsonArray();
        JsonObject s = find("live_streams", "stream_id", streamId);
        if (s != null) {
            long now = System.currentTimeMillis() / 1000L;
            int archiveDays = s.get("tv_archive_duration").getAsInt();
            for (long[] p : programmes(s)) {
                JsonObject item = s.getAsJsonArray("schedule").get((int) p[2]).getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("id", streamId + "-" + p[0]);
                o.addProperty("epg_id", str(s, "epg_channel_id"));
                o.addProperty("title", base64(str(item, "title")));
                o.addProperty("lang", "en");
                o.addProperty("start", format("yyyy-MM-dd HH:mm:ss", p[0]));
                o.addProperty("end", format("yyyy-MM-dd HH:mm:ss", p[1]));
                o.addProperty("description", base64(str(item, "description")));
                o.addProperty("channel_id", str(s, "epg_channel_id"));
                o.addProperty("start_timestamp", String.valueOf(p[0]));
                o.addProperty("stop_timestamp", String.valueOf(p[1]));
                o.addProperty("now_playing", p[0] <= now && now < p[1] ? 1 : 0);
                o.addProperty("has_archive", archiveDays > 0 && p[1] <= now && p[0] >= now - archiveDays * 86400L ? 1 : 0);
                listings.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("epg_listings", listings);
        return o;
    }

    /** {start, stop, schedule index} for each programme of the channel over two days. */
    private java.util.List<long[]> programmes(JsonObject stream) {
        java.util.List<long[]> out = new java.util.ArrayList<>();
        JsonArray schedule = stream.getAsJsonArray("schedule");
        long now = System.currentTimeMillis() / 1000L;
        long t = now - now % 86400L - 86400L;
        long end = t + 2 * 86400L;
        for (int i = 0; t < end; i = (i + 1) % schedule.size()) {
            long stop = t + schedule.get(i).getAsJsonObject().get("minutes").getAsLong() * 60L;
            out.add(new long[]{t, stop, i});
            t = stop;
        }
        return out;
    }

    // ---- panel_api.php, get.php, xmltv.php ----

    private void panelApi(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject account = account(q.get("username"), q.get("password"));
        if (account == null) {
            playerApi(ex, q);
            return;
        }
        JsonObject answer = login(ex, account);
        JsonObject channels = new JsonObject();
        if (active(account)) {
            int num = 0;
            for (JsonElement e : data.getAsJsonArray("live_streams")) {
                JsonObject s = e.getAsJsonObject();
                channels.add(str(s, "stream_id"), liveStream(s, ++num));
            }
        }
        answer.add("available_channels", channels);
        json(ex, answer);
    }

    private void playlist(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject account = account(q.get("username"), q.get("password"));
        if (account == null || !active(account)) {
            send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        String output = q.getOrDefault("output", "ts");
        String ext = output.equals("hls") || output.equals("m3u8") ? "m3u8" : "ts";
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String user = str(account, "username");
        String pass = str(account, "password");
        boolean plus = "m3u_plus".equals(q.get("type"));
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (JsonElement e : data.getAsJsonArray("live_streams")) {
            JsonObject s = e.getAsJsonObject();
            m3u.append("#EXTINF:-1");
            if (plus) {
                m3u.append(" tvg-id=\"").append(str(s, "epg_channel_id"))
                        .append("\" tvg-name=\"").append(str(s, "name"))
                        .append("\" tvg-logo=\"\" group-title=\"")
                        .append(categoryName("live_categories", str(s, "category_id"))).append("\"");
            }
            m3u.append(",").append(str(s, "name")).append("\n")
                    .append(base).append("live/").append(user).append("/").append(pass).append("/")
                    .append(str(s, "stream_id")).append(".").append(ext).append("\n");
        }
        send(ex, 200, "audio/x-mpegurl", m3u.toString());
    }

    private void xmltv(HttpExchange ex, Map<String, String> q) throws IOException {
        JsonObject account = account(q.get("username"), q.get("password"));
        if (account == null || !active(account)) {
            send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub xtream panel\">\n");
        for (JsonElement e : data.getAsJsonArray("live_streams")) {
            JsonObject s = e.getAsJsonObject();
            xml.append("  <channel id=\"").append(xmlEscape(str(s, "epg_channel_id"))).append("\"><display-name>")
                    .append(xmlEscape(str(s, "name"))).append("</display-name></channel>\n");
        }
        for (JsonElement e : data.getAsJsonArray("live_streams")) {
            JsonObject s = e.getAsJsonObject();
            for (long[] p : programmes(s)) {
                JsonObject item = s.getAsJsonArray("schedule").get((int) p[2]).getAsJsonObject();
                xml.append("  <programme start=\"").append(format("yyyyMMddHHmmss", p[0])).append(" +0000\" stop=\"")
                        .append(format("yyyyMMddHHmmss", p[1])).append(" +0000\" channel=\"")
                        .append(xmlEscape(str(s, "epg_channel_id"))).append("\"><title>")
                        .append(xmlEscape(str(item, "title"))).append("</title><desc>")
                        .append(xmlEscape(str(item, "description"))).append("</desc></programme>\n");
            }
        }
        xml.append("</tv>\n");
        send(ex, 200, "application/xml", xml.toString());
    }

    // ---- streams ----

    /**
     * A stream of the account: refused for a bad login, a lapsed account or one at its connection
     * limit; an unknown id is 404. The bytes are the stream's "media" file from the data (a path
     * relative to the project dir) when there is one, else a redirect to its "source" URL.
     */
    private void stream(HttpExchange ex, JsonObject account, String kind, String id) throws IOException {
        if (account == null || !active(account)) {
            send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        String key = kind.equals("movie") ? "vod_streams" : kind.equals("series") ? "series" : "live_streams";
        JsonObject s = kind.equals("series") ? findEpisode(id) : find(key, "stream_id", id);
        if (s == null) {
            send(ex, 404, "text/plain", "No such stream");
            return;
        }
        AtomicInteger cons = connections(str(account, "username"));
        if (cons.get() >= account.get("max_connections").getAsInt()) {
            send(ex, 403, "text/plain", "Max connections reached");
            return;
        }
        // A stream with a "source" is only redirected and is never counted against the connection
        // limit, and a stream without one is copied from a local file. A real panel relays the
        // stream itself and counts each open connection.
        if (s.has("source")) {
            ex.getResponseHeaders().add("Location", str(s, "source"));
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        File media = s.has("media") ? new File(str(s, "media")) : null;
        if (media == null || !media.isFile()) {
            send(ex, 404, "text/plain", "No media for stream " + id);
            return;
        }
        cons.incrementAndGet();
        try {
            String name = media.getName();
            ex.getResponseHeaders().add("Content-Type", name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : name.endsWith(".ts") ? "video/mp2t" : "video/" + name.substring(name.lastIndexOf('.') + 1));
            ex.sendResponseHeaders(200, media.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(media.toPath(), out);
            }
        } finally {
            cons.decrementAndGet();
        }
    }

    private JsonObject findEpisode(String id) {
        for (JsonElement e : data.getAsJsonArray("series")) {
            for (JsonElement se : e.getAsJsonObject().getAsJsonArray("seasons")) {
                for (JsonElement ep : se.getAsJsonObject().getAsJsonArray("episodes")) {
                    if (str(ep.getAsJsonObject(), "id").equals(id)) return ep.getAsJsonObject();
                }
            }
        }
        return null;
    }

    // ---- accounts ----

    /** The account with this user name and password, or null. */
    private JsonObject account(String user, String pass) {
        if (user == null || pass == null) return null;
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "username").equals(user) && str(a, "password").equals(pass)) return a;
        }
        return null;
    }

    private static boolean active(JsonObject account) {
        return account.get("enabled").getAsBoolean()
                && account.get("exp_date").getAsLong() > System.currentTimeMillis() / 1000L;
    }

    private static String status(JsonObject account) {
        if (!account.get("enabled").getAsBoolean()) return "Disabled";
        return active(account) ? "Active" : "Expired";
    }

    private AtomicInteger connections(String user) {
        return activeConnections.computeIfAbsent(user, u -> new AtomicInteger());
    }

    // ---- helpers ----

    private JsonObject find(String key, String idField, String id) {
        if (id == null) return null;
        for (JsonElement e : data.getAsJsonArray(key)) {
            if (str(e.getAsJsonObject(), idField).equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String pad(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String format(String pattern, long epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(data.get("timezone").getAsString()));
        return f.format(new Date(epochSeconds * 1000L));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
