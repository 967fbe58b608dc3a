package stubs.portal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a MAC/Stalker middleware portal (the server app.json.PortalClient talks to as a
 * MAG250 set-top box). It serves the JsHttpRequest API on one endpoint path from
 * stubs/portal/data.json: handshake hands out a token bound to the MAC cookie, every later call
 * must carry that token (Authorization: Bearer) and the same MAC, get_profile admits only MACs of
 * the data file (accounts with a login need do_auth first), and the channel, genre, VOD, series
 * and guide answers are computed from the data and the request. Any other path answers 404, so
 * the client's endpoint probing has something to find.
 * Start by hand: java -cp target/classes:$(cat target/cp.txt) stubs.portal.PortalServer 8095
 */
public final class PortalServer {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HOUR_MIN = DateTimeFormatter.ofPattern("HH:mm");
    static final int PAGE_SIZE = 14;

    final JsonObject data;
    final String endpoint;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer server;

    /** What the portal remembers about one handshake. */
    static final class Session {
        final String mac;
        boolean authorized;
        Session(String mac) { this.mac = mac; }
    }

    PortalServer(JsonObject data) {
        this.data = data;
        this.endpoint = "/" + data.get("endpoint").getAsString();
    }

    public static PortalServer start(int port) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/portal/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        PortalServer portal = new PortalServer(data);
        portal.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        portal.server.createContext("/", portal::handle);
        portal.server.setExecutor(Executors.newCachedThreadPool());
        portal.server.start();
        return portal;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        PortalServer portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Portal on http://127.0.0.1:" + portal.port() + "/" + portal.data.get("endpoint").getAsString());
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals(endpoint)) {
                reply(ex, 404, "Not found");
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String type = q.get("type"), action = q.get("action");
            if (type == null) {
                reply(ex, 200, "");  // the portal's endpoint answers a plain GET
                return;
            }
            String mac = cookies(ex).get("mac");
            if ("stb".equals(type) && "handshake".equals(action)) {
                String token = hex(16);
                sessions.put(token, new Session(mac));
                JsonObject js = new JsonObject();
                js.addProperty("token", token);
                js.addProperty("random", hex(20));
                reply(ex, 200, js(js));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Session session = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
            if (session == null || session.mac == null || !session.mac.equalsIgnoreCase(mac)) {
                reply(ex, 401, "Authorization failed.");
                return;
            }
            JsonObject account = account(session.mac);
            if ("stb".equals(type)) {
                if ("do_auth".equals(action)) {
                    session.authorized = account != null && account.has("login")
                            && account.get("login").getAsString().equals(q.get("login"))
                            && account.get("password").getAsString().equals(q.get("password"));
                    reply(ex, 200, js(new JsonPrimitive(session.authorized)));
                } else if ("get_profile".equals(action)) {
                    reply(ex, 200, js(profile(session, account)));
                } else {
                    reply(ex, 404, "Unknown action");
                }
                return;
            }
            if (!admitted(session, account)) {
                reply(ex, 403, "Access denied.");
                return;
            }
            JsonElement answer = answer(type, action, q, session, account, "http://" + ex.getRequestHeaders().getFirst("Host"));
            if (answer == null) reply(ex, 404, "Unknown action");
            else reply(ex, 200, js(answer));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, String.valueOf(e));
        }
    }

    boolean admitted(Session session, JsonObject account) {
        return account != null && (!account.has("login") || session.authorized);
    }

    JsonObject profile(Session session, JsonObject account) {
        // Answers with only a few profile fields, where a Stalker portal's get_profile reply
        // carries many more settings of the box.
        JsonObject js = new JsonObject();
        if (!admitted(session, account)) {
            // an unknown box or one that has not logged in yet gets no profile id
            js.add("id", JsonNull.INSTANCE);
            js.addProperty("status", 2);
            js.addProperty("msg", account == null ? "MAC address " + session.mac + " is not registered"
                    : "Login and password required");
            js.addProperty("block_msg", account == null ? "Contact your provider to add this device" : "Wrong login or password");
            return js;
        }
        js.addProperty("id", account.get("id").getAsString());
        js.addProperty("status", 0);
        js.addProperty("default_timezone", account.get("timezone").getAsString());
        js.addProperty("locale", "en_GB.utf8");
        js.addProperty("watchdog_timeout", 120);
        js.addProperty("last_itv_id", 0);
        js.addProperty("msg", "");
        js.addProperty("block_msg", "");
        return js;
    }

    JsonElement answer(String type, String action, Map<String, String> q, Session session, JsonObject account, String host) {
        ZoneId zone = ZoneId.of(account.get("timezone").getAsString());
        switch (type + "/" + action) {
            case "account_info/get_main_info": {
                JsonObject js = new JsonObject();
                js.addProperty("mac", account.get("mac").getAsString());
                js.addProperty("fname", account.get("name").getAsString());
                LocalDateTime end = LocalDateTime.parse(account.get("end_date").getAsString(), DATE_TIME);
                js.addProperty("phone", end.format(DateTimeFormatter.ofPattern("MMMM d, yyyy, h:mm a", Locale.US)));
                js.addProperty("end_date", account.get("end_date").getAsString());
                return js;
            }
            case "itv/get_genres":
                return withAll(data.getAsJsonArray("genres"));
            case "itv/get_all_channels":
                return page(channels("*", host), 1, Integer.MAX_VALUE);
            case "itv/get_ordered_list":
                return page(channels(q.getOrDefault("genre", "*"), host), pageNumber(q), PAGE_SIZE);
            case "itv/create_link": {
                Matcher m = Pattern.compile("/ch/(\\d+)").matcher(q.getOrDefault("cmd", ""));
                JsonObject channel = m.find() ? channel(m.group(1)) : null;
                JsonObject js = new JsonObject();
                if (channel == null) {
                    js.add("id", JsonNull.INSTANCE);
                    js.addProperty("cmd", "");
                    js.addProperty("error", "nothing_to_play");
                } else {
                    String id = channel.get("id").getAsString();
                    js.addProperty("id", id);
                    js.addProperty("cmd", "ffmpeg " + host + "/play/live.php?mac=" + session.mac + "&stream=" + id
                            + "&extension=ts&play_token=" + hex(5));
                    js.addProperty("error", "");
                }
                return js;
            }
            case "itv/set_last_id":
                return new JsonPrimitive(channel(q.get("id")) != null);
            case "itv/get_epg_info": {
                ZonedDateTime from = ZonedDateTime.now(zone).withMinute(0).withSecond(0).withNano(0);
                ZonedDateTime to = from.plusHours(Long.parseLong(q.getOrDefault("period", "24")));
                JsonObject byChannel = new JsonObject();
                for (JsonElement c : data.getAsJsonArray("channels"))
                    byChannel.add(c.getAsJsonObject().get("id").getAsString(), programmes(c.getAsJsonObject(), from, to));
                JsonObject js = new JsonObject();
                js.add("data", byChannel);
                return js;
            }
            case "epg/get_simple_data_table": {
                JsonObject channel = channel(q.get("ch_id"));
                LocalDate day = LocalDate.parse(q.get("date"));
                JsonArray items = channel == null ? new JsonArray()
                        : programmes(channel, day.atStartOfDay(zone), day.plusDays(1).atStartOfDay(zone));
                return page(items, 1, Integer.MAX_VALUE);
            }
            case "watchdog/get_events": {
                JsonObject js = new JsonObject(), events = new JsonObject();
                events.addProperty("msgs", 0);
                events.addProperty("additional_services_on", "1");
                js.add("data", events);
                return js;
            }
            case "vod/get_categories":
                return withAll(data.getAsJsonArray("vod_categories"));
            case "series/get_categories":
                return withAll(data.getAsJsonArray("series_categories"));
            case "vod/get_ordered_list":
                return page(videos("vod", q.getOrDefault("category", "*")), pageNumber(q), PAGE_SIZE);
            case "series/get_ordered_list": {
                String seriesId = q.getOrDefault("movie_id", "0");
                return page("0".equals(seriesId) ? videos("series", q.getOrDefault("category", "*")) : seasons(seriesId),
                        pageNumber(q), PAGE_SIZE);
            }
            case "vod/create_link": {
                Matcher m = Pattern.compile("file_(\\d+)").matcher(q.getOrDefault("cmd", ""));
                JsonObject js = new JsonObject();
                if (!m.find()) {
                    js.addProperty("cmd", "");
                    js.addProperty("error", "nothing_to_play");
                } else {
                    String episode = q.getOrDefault("series", "");
                    js.addProperty("id", m.group(1));
                    js.addProperty("cmd", "ffmpeg " + host + "/play/movie.php?mac=" + session.mac + "&stream=" + m.group(1)
                            + (episode.isEmpty() ? "" : "&episode=" + episode) + "&extension=mp4&play_token=" + hex(5));
                    js.addProperty("error", "");
                }
                return js;
            }
            default:
                return null;
        }
    }

    JsonObject account(String mac) {
        if (mac == null) return null;
        for (JsonElement a : data.getAsJsonArray("accounts"))
            if (a.getAsJsonObject().get("mac").getAsString().equalsIgnoreCase(mac)) return a.getAsJsonObject();
        return null;
    }

    JsonObject channel(String id) {
        for (JsonElement c : data.getAsJsonArray("channels"))
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.getAsJsonObject();
        return null;
    }

    JsonArray withAll(JsonArray list) {
        JsonArray out = new JsonArray();
        JsonObject all = new JsonObject();
        all.addProperty("id", "*");
        all.addProperty("title", "All");
        all.addProperty("alias", "All");
        all.addProperty("censored", 0);
        out.add(all);
        for (JsonElement e : list) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            g.addProperty("alias", g.get("title").getAsString().toLowerCase(Locale.ROOT));
            g.addProperty("censored", 0);
            out.add(g);
        }
        return out;
    }

    JsonArray channels(String genre, String host) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (!"*".equals(genre) && !c.get("genre").getAsString().equals(genre)) continue;
            String id = c.get("id").getAsString();
            int archiveDays = c.get("archive_days").getAsInt();
            JsonObject ch = new JsonObject();
            ch.addProperty("id", c.get("id").getAsInt());
            ch.addProperty("name", c.get("name").getAsString());
            ch.addProperty("number", c.get("number").getAsString());
            ch.addProperty("cmd", "ffmpeg http://localhost/ch/" + id + "_");
            JsonArray cmds = new JsonArray();
            JsonObject cmd = new JsonObject();
            cmd.addProperty("id", id);
            cmd.addProperty("url", "ffmpeg http://localhost/ch/" + id + "_");
            cmd.addProperty("use_http_tmp_link", "0");
            cmd.addProperty("flussonic_tmp_link", "0");
            cmds.add(cmd);
            ch.add("cmds", cmds);
            ch.addProperty("tv_genre_id", c.get("genre").getAsString());
            ch.addProperty("logo", id + ".png");
            ch.addProperty("xmltv_id", "ch" + id);
            ch.addProperty("archive", archiveDays > 0 ? "1" : "0");
            ch.addProperty("tv_archive_duration", archiveDays * 24);
            ch.addProperty("status", 1);
            ch.addProperty("fav", 0);
            ch.addProperty("censored", "0");
            ch.addProperty("lock", "0");
            ch.addProperty("use_http_tmp_link", "0");
            out.add(ch);
        }
        return out;
    }

    /** The channel's shows repeat back to back from midnight; those overlapping [from, to). */
    JsonArray programmes(JsonObject channel, ZonedDateTime from, ZonedDateTime to) {
        JsonArray shows = channel.getAsJsonArray("shows");
        int cycle = 0;
        for (JsonElement s : shows) cycle += s.getAsJsonArray().get(1).getAsInt();
        ZonedDateTime now = ZonedDateTime.now(from.getZone());
        ZonedDateTime t = from.toLocalDate().atStartOfDay(from.getZone());
        long n = 0;
        JsonArray out = new JsonArray();
        while (t.isBefore(to)) {
            JsonArray show = shows.get((int) (n % shows.size())).getAsJsonArray();
            ZonedDateTime end = t.plusMinutes(show.get(1).getAsInt());
            if (end.isAfter(from)) {
                JsonObject p = new JsonObject();
                String chId = channel.get("id").getAsString();
                p.addProperty("id", chId + "_" + t.toEpochSecond());
                p.addProperty("ch_id", chId);
                p.addProperty("name", show.get(0).getAsString());
                p.addProperty("descr", show.get(0).getAsString() + " on " + channel.get("name").getAsString());
                p.addProperty("category", "");
                p.addProperty("time", t.format(DATE_TIME));
                p.addProperty("time_to", end.format(DATE_TIME));
                p.addProperty("duration", String.valueOf(show.get(1).getAsInt() * 60));
                p.addProperty("start_timestamp", String.valueOf(t.toEpochSecond()));
                p.addProperty("stop_timestamp", String.valueOf(end.toEpochSecond()));
                p.addProperty("t_time", t.format(HOUR_MIN));
                p.addProperty("t_time_to", end.format(HOUR_MIN));
                boolean archived = end.isBefore(now)
                        && end.isAfter(now.minusDays(channel.get("archive_days").getAsInt()));
                p.addProperty("mark_archive", archived ? "1" : "0");
                out.add(p);
            }
            t = end;
            n++;
            if (cycle <= 0) break;
        }
        return out;
    }

    JsonArray videos(String kind, String category) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(kind)) {
            JsonObject v = e.getAsJsonObject();
            if (!"*".equals(category) && !v.get("category").getAsString().equals(category)) continue;
            JsonObject item = new JsonObject();
            String id = v.get("id").getAsString();
            item.addProperty("id", id);
            item.addProperty("name", v.get("name").getAsString());
            item.addProperty("category_id", v.get("category").getAsString());
            item.addProperty("genre_id", v.get("category").getAsString());
            item.addProperty("year", v.has("year") ? v.get("year").getAsString() : "");
            item.addProperty("description", v.get("name").getAsString());
            // a series is opened by its id (its seasons carry the cmd), so its list item has none
            item.addProperty("cmd", "series".equals(kind) ? "" : "/media/file_" + id + ".mpg");
            item.addProperty("screenshot_uri", "");
            item.addProperty("is_series", "series".equals(kind) ? "1" : "0");
            item.addProperty("is_movie", "series".equals(kind) ? "0" : "1");
            item.add("series", new JsonArray());
            out.add(item);
        }
        return out;
    }

    JsonArray seasons(String seriesId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject();
            if (!s.get("id").getAsString().equals(seriesId)) continue;
            for (int season = 1; season <= s.get("seasons").getAsInt(); season++) {
                JsonObject item = new JsonObject();
                item.addProperty("id", seriesId + ":" + season);
                item.addProperty("name", "Season " + season);
                item.addProperty("cmd", "/media/file_" + seriesId + ".mpg");
                item.addProperty("screenshot_uri", "");
                item.addProperty("is_series", "1");
                JsonArray episodes = new JsonArray();
                for (int ep = 1; ep <= s.get("episodes").getAsInt(); ep++) episodes.add(String.valueOf(ep));
                item.add("series", episodes);
                out.add(item);
            }
        }
        return out;
    }

    static int pageNumber(Map<String, String> q) {
        try {
            return Math.max(1, Integer.parseInt(q.getOrDefault("p", "1")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static JsonObject page(JsonArray items, int p, int size) {
        JsonArray slice = new JsonArray();
        for (int i = (p - 1) * size; i >= 0 && i < items.size() && i < (long) p * size; i++) slice.add(items.get(i));
        JsonObject js = new JsonObject();
        js.addProperty("total_items", items.size());
        js.addProperty("max_page_items", Math.min(size, Math.max(items.size(), 1)));
        js.addProperty("selected_item", 0);
        js.addProperty("cur_page", p);
        js.add("data", slice);
        return js;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static String js(JsonElement js) {
        JsonObject o = new JsonObject();
        o.add("js", js);
        return new GsonBuilder().disableHtmlEscaping().create().toJson(o);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new LinkedHashMap<>();
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? new ArrayList<String>() : headers)
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) c.put(part.substring(0, eq).trim(), URLDecoder.decode(part.substring(eq + 1).trim(), StandardCharsets.UTF_8));
            }
        return c;
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
