/*
 * A loopback-only imitation of the Jellyfin API for live TV. It honours only the few query
 * parameters it reads: parent, item types, channel ids, favourites and paging. It ignores the
 * rest, such as sorting, field selection and date ranges, so clients always get every match in
 * data order.
 */
package stubs.jellyfin;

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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a Jellyfin media server, which can't be had here. It serves, from its own data
 * file (stubs/jellyfin/data.json: server info, users, libraries whose folders hold live TV channels,
 * channels with a repeating daily schedule), the endpoints the Jellyfin SDK calls for the app:
 * /System/Info/Public, /Users/AuthenticateByName (issues a token), /Items and
 * /Users/{userId}/Items (collection folders, their folders and the channels in them),
 * /Users/{userId}/Items/{itemId}, /LiveTv/Channels, /LiveTv/Programs (GET and POST),
 * /LiveTv/Programs/{id}, /Items/{itemId}/PlaybackInfo, /LiveTv/Timers and /LiveTv/SeriesTimers
 * (list, create, update, cancel) and the channel streams. Every call but the public info, the
 * login and the streams needs a token this server issued. Answers are computed from the data and
 * the request. It also answers LAN discovery ("who is JellyfinServer?" on UDP port 7359) when that
 * port is free.
 *
 * Start by hand: java -cp "$(cat target/cp.txt)" stubs/jellyfin/JellyfinServer.java 8096 [data.json]
 */
public final class JellyfinServer {

    public static final String DEFAULT_DATA = "stubs/jellyfin/data.json";
    private static final Pattern TOKEN = Pattern.compile("Token=\"([^\"]*)\"");
    /** The port Jellyfin clients broadcast their discovery question to. */
    public static final int DISCOVERY_PORT = 7359;

    private final JsonObject data;
    private final HttpServer server;
    private DatagramSocket discovery;
    /** Issued token -> user. */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> timers = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> seriesTimers = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private JellyfinServer(JsonObject data, int port) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    /** Starts a server on the given port (0 = a free one) serving stubs/jellyfin/data.json. */
    public static JellyfinServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA));
    }

    public static JellyfinServer start(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            JellyfinServer s = new JellyfinServer(JsonParser.parseReader(reader).getAsJsonObject(), port);
            s.server.start();
            s.answerDiscovery();
            return s;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        JellyfinServer s = start(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("Jellyfin server on " + s.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address a client types, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        if (discovery != null) discovery.close();
    }

    /** Answers each discovery question with this server's address, id and name. */
    private void answerDiscovery() {
        try {
            discovery = new DatagramSocket(DISCOVERY_PORT);
        } catch (IOException e) {
            return; // another server answers on this machine
        }
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket question = new DatagramPacket(buf, buf.length);
                    discovery.receive(question);
                    String text = new String(question.getData(), 0, question.getLength(), StandardCharsets.UTF_8);
                    if (!text.trim().equalsIgnoreCase("who is JellyfinServer?")) continue;
                    JsonObject answer = new JsonObject();
                    // The loopback base URL, so the answer only helps a client on this machine,
                    // where a real server reports an address reachable on the LAN.
                    answer.addProperty("Address", baseUrl());
                    answer.addProperty("Id", str(data.getAsJsonObject("server"), "Id"));
                    answer.addProperty("Name", str(data.getAsJsonObject("server"), "ServerName"));
                    byte[] reply = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(reply, reply.length, question.getSocketAddress()));
                } catch (IOException e) {
                    // closed by stop(), or one bad packet
                }
            }
        }, "jellyfin-discovery");
        t.setDaemon(true);
        t.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.ROOT);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (lower.equals("/system/info/public")) {
                json(ex, publicInfo());
                return;
            }
            if (lower.equals("/users/authenticatebyname") && method.equals("POST")) {
                authenticate(ex);
                return;
            }
            String[] parts = path.substring(1).split("/");
            if (lower.startsWith("/livetv/livestreamfiles/")) {
                stream(ex, parts.length > 2 ? parts[2] : "");
                return;
            }
            // The userId in a /Users/{userId}/... path is never read; the token's user answers
            // every call, whereas Jellyfin resolves the user from that id.
            JsonObject user = user(ex, q);
            if (user == null) {
                send(ex, 401, "text/plain", "Unauthorized");
                return;
            }
            if (lower.equals("/items") || lower.matches("/users/[^/]+/items")) {
                json(ex, items(user, q));
            } else if (lower.matches("/users/[^/]+/items/[^/]+") || lower.matches("/items/[^/]+")) {
                JsonObject item = item(user, parts[parts.length - 1]);
                if (item == null) send(ex, 404, "text/plain", "No such item");
                else json(ex, item);
            } else if (lower.matches("/items/[^/]+/playbackinfo")) {
                // GET and POST are served alike, and any device profile in a POST body is ignored.
                // The one direct-play source is always offered, where Jellyfin picks sources and
                // transcoding from that profile.
                JsonObject info = playbackInfo(parts[1]);
                if (info == null) send(ex, 404, "text/plain", "No such item");
                else json(ex, info);
            } else if (lower.equals("/livetv/channels")) {
                json(ex, channels(user, q));
            } else if (lower.equals("/livetv/programs")) {
                if (method.equals("POST")) {
                    JsonObject body = body(ex);
                    for (String key : body.keySet()) {
                        String value = join(body.get(key));
                        if (value != null) q.put(key.toLowerCase(Locale.ROOT), value);
                    }
                }
                // Whatever MinStartDate, MaxStartDate or other filters the request carries, every
                // programme of today and tomorrow (UTC) for the chosen channels comes back, paged
                // only by StartIndex and Limit.
                json(ex, page(programs(split(q.get("channelids"))), q));
            } else if (lower.matches("/livetv/programs/[^/]+")) {
                JsonObject program = null;
                for (JsonElement p : programs(null)) {
                    if (same(str((JsonObject) p, "Id"), parts[2])) program = (JsonObject) p;
                }
                if (program == null) send(ex, 404, "text/plain", "No such program");
                else json(ex, program);
            } else if (lower.startsWith("/livetv/timers") || lower.startsWith("/livetv/seriestimers")) {
                timers(ex, method, parts, lower.startsWith("/livetv/seriestimers") ? seriesTimers : timers);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- system and login ----

    private JsonObject publicInfo() {
        JsonObject s = data.getAsJsonObject("server");
        JsonObject info = s.deepCopy();
        info.addProperty("LocalAddress", baseUrl());
        info.addProperty("StartupWizardCompleted", true);
        return info;
    }

    private void authenticate(HttpExchange ex) throws IOException {
        JsonObject body = body(ex);
        String name = body.has("Username") && !body.get("Username").isJsonNull() ? body.get("Username").getAsString() : "";
        String pw = body.has("Pw") && !body.get("Pw").isJsonNull() ? body.get("Pw").getAsString() : "";
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "Name").equalsIgnoreCase(name) && str(u, "Password").equals(pw)) {
                // Tokens live only in the sessions map, so a restart signs everyone out, unlike
                // Jellyfin, which keeps them in its database.
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, u);
                JsonObject result = new JsonObject();
                result.add("User", userDto(u));
                result.addProperty("AccessToken", token);
                result.addProperty("ServerId", str(data.getAsJsonObject("server"), "Id"));
                json(ex, result);
                return;
            }
        }
        send(ex, 401, "text/plain", "Error processing request.");
    }

    private JsonObject userDto(JsonObject u) {
        JsonObject dto = new JsonObject();
        dto.addProperty("Name", str(u, "Name"));
        dto.addProperty("Id", str(u, "Id"));
        dto.addProperty("ServerId", str(data.getAsJsonObject("server"), "Id"));
        boolean hasPassword = !str(u, "Password").isEmpty();
        dto.addProperty("HasPassword", hasPassword);
        dto.addProperty("HasConfiguredPassword", hasPassword);
        dto.addProperty("HasConfiguredEasyPassword", false);
        return dto;
    }

    /** The user of the token in the Authorization header, X-Emby-Token or api_key; else null. */
    private JsonObject user(HttpExchange ex, Map<String, String> q) {
        String token = q.get("api_key");
        for (String header : Arrays.asList("Authorization", "X-Emby-Authorization")) {
            String value = ex.getRequestHeaders().getFirst(header);
            if (token == null && value != null) {
                Matcher m = TOKEN.matcher(value);
                if (m.find()) token = m.group(1);
            }
        }
        if (token == null) token = ex.getRequestHeaders().getFirst("X-Emby-Token");
        return token == null ? null : sessions.get(token);
    }

    // ---- items ----

    /** Collection folders at the top, a folder's children below it (ParentId). */
    private JsonObject items(JsonObject user, Map<String, String> q) {
        JsonArray all = new JsonArray();
        String parentId = q.get("parentid");
        List<String> types = split(q.get("includeitemtypes"));
        if (parentId == null) {
            for (JsonElement e : data.getAsJsonArray("libraries")) {
                JsonObject lib = e.getAsJsonObject();
                if (types.isEmpty() || types.contains("CollectionFolder")) {
                    all.add(folder(lib, "CollectionFolder", lib.getAsJsonArray("folders").size()));
                }
            }
        } else {
            for (JsonElement e : data.getAsJsonArray("libraries")) {
                JsonObject lib = e.getAsJsonObject();
                for (JsonElement f : lib.getAsJsonArray("folders")) {
                    JsonObject folder = f.getAsJsonObject();
                    if (same(str(lib, "Id"), parentId)) {
                        all.add(folder(folder, "Folder", folder.getAsJsonArray("channels").size()));
                    } else if (same(str(folder, "Id"), parentId)) {
                        for (JsonElement id : folder.getAsJsonArray("channels")) {
                            JsonObject ch = channel(id.getAsString());
                            if (ch != null) all.add(channelDto(user, ch));
                        }
                    }
                }
            }
        }
        return page(all, q);
    }

    private JsonObject item(JsonObject user, String id) {
        JsonObject ch = channel(id);
        if (ch != null) return channelDto(user, ch);
        for (JsonElement e : data.getAsJsonArray("libraries")) {
            JsonObject lib = e.getAsJsonObject();
            if (same(str(lib, "Id"), id)) return folder(lib, "CollectionFolder", lib.getAsJsonArray("folders").size());
            for (JsonElement f : lib.getAsJsonArray("folders")) {
                JsonObject folder = f.getAsJsonObject();
                if (same(str(folder, "Id"), id)) return folder(folder, "Folder", folder.getAsJsonArray("channels").size());
            }
        }
        return null;
    }

    private JsonObject folder(JsonObject f, String type, int childCount) {
        JsonObject dto = new JsonObject();
        dto.addProperty("Id", str(f, "Id"));
        dto.addProperty("Name", str(f, "Name"));
        dto.addProperty("ServerId", str(data.getAsJsonObject("server"), "Id"));
        dto.addProperty("Type", type);
        dto.addProperty("IsFolder", true);
        dto.addProperty("ChildCount", childCount);
        JsonObject userData = userData(false, str(f, "Id"));
        userData.addProperty("UnplayedItemCount", childCount);
        dto.add("UserData", userData);
        return dto;
    }

    private JsonObject channel(String id) {
        for (JsonElement e : data.getAsJsonArray("channels")) {
            if (same(str(e.getAsJsonObject(), "Id"), id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Folder names that list the channel, as its genres. */
    private JsonArray genresOf(String channelId) {
        JsonArray genres = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("libraries")) {
            for (JsonElement f : e.getAsJsonObject().getAsJsonArray("folders")) {
                for (JsonElement id : f.getAsJsonObject().getAsJsonArray("channels")) {
                    if (same(id.getAsString(), channelId)) genres.add(str(f.getAsJsonObject(), "Name"));
                }
            }
        }
        return genres;
    }

    private JsonObject channelDto(JsonObject user, JsonObject ch) {
        JsonObject dto = new JsonObject();
        String id = str(ch, "Id");
        dto.addProperty("Id", id);
        dto.addProperty("Name", str(ch, "Name"));
        dto.addProperty("ServerId", str(data.getAsJsonObject("server"), "Id"));
        dto.addProperty("Type", "TvChannel");
        dto.addProperty("ChannelType", "TV");
        dto.addProperty("Number", str(ch, "Number"));
        dto.addProperty("ChannelNumber", str(ch, "Number"));
        dto.addProperty("MediaType", "Video");
        dto.addProperty("Path", streamUrl(id));
        dto.add("Genres", genresOf(id));
        dto.add("Tags", new JsonArray());
        // The favourite flag comes from the data file and is the same for every user, and no call
        // here changes it. Jellyfin keeps favourites per user and lets clients set them.
        dto.add("UserData", userData(ch.has("Favorite") && ch.get("Favorite").getAsBoolean(), id));
        JsonObject now = current(ch);
        if (now != null) dto.add("CurrentProgram", now);
        return dto;
    }

    private static JsonObject userData(boolean favorite, String key) {
        JsonObject u = new JsonObject();
        u.addProperty("PlaybackPositionTicks", 0);
        u.addProperty("PlayCount", 0);
        u.addProperty("IsFavorite", favorite);
        u.addProperty("Played", false);
        u.addProperty("Key", key);
        return u;
    }

    private JsonObject channels(JsonObject user, Map<String, String> q) {
        JsonArray all = new JsonArray();
        boolean favOnly = "true".equalsIgnoreCase(q.get("isfavorite"));
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            if (favOnly && !(ch.has("Favorite") && ch.get("Favorite").getAsBoolean())) continue;
            all.add(channelDto(user, ch));
        }
        return page(all, q);
    }

    // ---- programmes: each channel's schedule repeats from midnight UTC, for today and tomorrow ----

    private JsonArray programs(List<String> channelIds) {
        JsonArray out = new JsonArray();
        long dayStart = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject ch = e.getAsJsonObject();
            if (channelIds != null && !channelIds.isEmpty() && !containsId(channelIds, str(ch, "Id"))) continue;
            JsonArray schedule = ch.getAsJsonArray("schedule");
            long t = dayStart;
            int n = 0;
            while (t < dayStart + 2 * 86400L && schedule.size() > 0) {
                JsonObject slot = schedule.get(n % schedule.size()).getAsJsonObject();
                long end = t + slot.get("Minutes").getAsLong() * 60;
                out.add(program(ch, slot, t, end));
                t = end;
                n++;
            }
        }
        return out;
    }

    private JsonObject program(JsonObject ch, JsonObject slot, long start, long end) {
        JsonObject p = new JsonObject();
        // The programme id is made from the channel id and the start time, so a slot keeps its id.
        p.addProperty("Id", UUID.nameUUIDFromBytes((str(ch, "Id") + "@" + start).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", ""));
        p.addProperty("Name", str(slot, "Name"));
        p.addProperty("Overview", str(slot, "Overview"));
        p.addProperty("ServerId", str(data.getAsJsonObject("server"), "Id"));
        p.addProperty("Type", "Program");
        p.addProperty("ChannelId", str(ch, "Id"));
        p.addProperty("ChannelName", str(ch, "Name"));
        p.addProperty("StartDate", Instant.ofEpochSecond(start).toString());
        p.addProperty("EndDate", Instant.ofEpochSecond(end).toString());
        p.addProperty("RunTimeTicks", (end - start) * 10_000_000L);
        p.add("Genres", genresOf(str(ch, "Id")));
        p.add("Tags", new JsonArray());
        return p;
    }

    private JsonObject current(JsonObject ch) {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement p : programs(List.of(str(ch, "Id")))) {
            JsonObject o = p.getAsJsonObject();
            if (Instant.parse(str(o, "StartDate")).getEpochSecond() <= now && now < Instant.parse(str(o, "EndDate")).getEpochSecond()) {
                return o;
            }
        }
        return null;
    }

    // ---- playback ----

    private String streamUrl(String channelId) {
        return baseUrl() + "/LiveTv/LiveStreamFiles/" + channelId.replace("-", "") + "/stream.ts";
    }

    private JsonObject playbackInfo(String itemId) {
        JsonObject ch = channel(itemId);
        if (ch == null) return null;
        JsonObject source = new JsonObject();
        source.addProperty("Id", str(ch, "Id").replace("-", ""));
        source.addProperty("Path", streamUrl(str(ch, "Id")));
        source.addProperty("Protocol", "Http");
        source.addProperty("Type", "Default");
        source.addProperty("Container", "ts");
        source.addProperty("Name", str(ch, "Name"));
        source.addProperty("LiveStreamId", str(ch, "Id").replace("-", ""));
        for (String flag : Arrays.asList("IsRemote", "ReadAtNativeFramerate", "IgnoreDts", "IgnoreIndex", "GenPtsInput",
                "RequiresOpening", "RequiresClosing", "RequiresLooping")) {
            source.addProperty(flag, false);
        }
        for (String flag : Arrays.asList("SupportsTranscoding", "SupportsDirectStream", "SupportsDirectPlay",
                "IsInfiniteStream", "SupportsProbing")) {
            source.addProperty(flag, true);
        }
        source.add("MediaStreams", new JsonArray());
        JsonArray sources = new JsonArray();
        sources.add(source);
        JsonObject info = new JsonObject();
        info.add("MediaSources", sources);
        info.addProperty("PlaySessionId", UUID.randomUUID().toString().replace("-", ""));
        return info;
    }

    /** The channel's media file (data "media", a path relative to the project dir), if it has one. */
    private void stream(HttpExchange ex, String id) throws IOException {
        JsonObject ch = channel(id);
        File media = ch != null && ch.has("media") ? new File(str(ch, "media")) : null;
        if (media == null || !media.isFile()) {
            send(ex, 404, "text/plain", "No media for channel " + id);
            return;
        }
        // The whole file is sent once with its length and the response ends, where a real live
        // stream keeps running until the client stops it.
        ex.getResponseHeaders().add("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, media.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(media.toPath(), out);
        }
    }

    // ---- recording timers (kept in memory) ----

    private void timers(HttpExchange ex, String method, String[] parts, Map<String, JsonObject> store) throws IOException {
        String id = parts.length > 2 ? parts[2] : null;
        // Defaults gets a 404 here, where Jellyfin's GET /LiveTv/Timers/Defaults returns default
        // settings for a new recording.
        if ("Defaults".equalsIgnoreCase(id)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        // Every stored timer is listed; Jellyfin's channelId, seriesTimerId and other filters are
        // ignored.
        if (method.equals("GET") && id == null) {
            JsonArray items = new JsonArray();
            store.values().forEach(items::add);
            JsonObject result = new JsonObject();
            result.add("Items", items);
            result.addProperty("TotalRecordCount", items.size());
            result.addProperty("StartIndex", 0);
            json(ex, result);
        } else if (method.equals("GET")) {
            JsonObject t = store.get(id);
            if (t == null) send(ex, 404, "text/plain", "No such timer");
            else json(ex, t);
        } else if (method.equals("POST")) {
            // The timer is only kept in memory, so nothing is ever recorded at its time, unlike
            // Jellyfin, which records the programme.
            JsonObject t = body(ex);
            String key = id != null ? id : UUID.randomUUID().toString().replace("-", "");
            if (channel(str(t, "ChannelId")) == null) {
                send(ex, 400, "text/plain", "Unknown channel");
                return;
            }
            t.addProperty("Id", key);
            store.put(key, t);
            send(ex, 204, "text/plain", "");
        } else if (method.equals("DELETE") && id != null) {
            send(ex, store.remove(id) == null ? 404 : 204, "text/plain", "");
        } else {
            send(ex, 405, "text/plain", "Method not allowed");
        }
    }

    // ---- helpers ----

    /** Applies StartIndex and Limit and wraps the items as a query result. */
    private static JsonObject page(JsonArray all, Map<String, String> q) {
        int start = q.containsKey("startindex") ? Integer.parseInt(q.get("startindex")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        JsonArray items = new JsonArray();
        for (int i = start; i < all.size() && items.size() < limit; i++) items.add(all.get(i));
        JsonObject result = new JsonObject();
        result.add("Items", items);
        result.addProperty("TotalRecordCount", all.size());
        result.addProperty("StartIndex", start);
        return result;
    }

    private static boolean same(String a, String b) {
        return a != null && b != null && a.replace("-", "").equalsIgnoreCase(b.replace("-", ""));
    }

    private static boolean containsId(List<String> ids, String id) {
        for (String s : ids) if (same(s, id)) return true;
        return false;
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String p : s.split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    private static String join(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            List<String> parts = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) parts.add(x.getAsString());
            return String.join(",", parts);
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement e = JsonParser.parseReader(r);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
    }

    /** Query parameters, keys in lower case; a repeated key joins its values with commas. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            String v = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.merge(k, v, (a, b) -> a + "," + b);
        }
        return q;
    }

    private void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (code != 204) out.write(bytes);
        }
    }
}
