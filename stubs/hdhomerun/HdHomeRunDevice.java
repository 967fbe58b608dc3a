/*
 * Answers, from one loopback port and one JSON file, what the app asks of both a tuner and the
 * maker's cloud. A real HDHomeRun answers its JSON on port 80 and streams on port 5004 of its own
 * LAN address. This one puts everything on the port it was started with, echoes back the Host the
 * client used, and streams only a short burst of empty packets instead of live TV.
 */
package stubs.hdhomerun;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for an HDHomeRun network tuner and for the maker's cloud services, neither of which
 * can be had here. From its own data file (stubs/hdhomerun/data.json: one tuner with its channels
 * and a repeating programme schedule per channel, and the cloud accounts) it serves:
 * - the device: /discover.json, /lineup.json and a small MPEG-TS stream per channel at
 *   /auto/v{GuideNumber};
 * - the cloud, once the app's cloud setting (system property hdhomerun.cloud) points at this
 *   server: /discover (the tuner and its storage engine), /api/account?DeviceAuth=,
 *   /api/guide.php?DeviceAuth=&amp;Start= (JSON guide) and /api/xmltv.php?DeviceAuth= (XMLTV guide).
 * Each answer is computed from the data and the request; the device's URLs are built from the Host
 * the client called.
 *
 * Start by hand: java -cp "$(cat target/cp.txt)" stubs/hdhomerun/HdHomeRunDevice.java 5004 [data.json]
 */
public final class HdHomeRunDevice {

    public static final String DEFAULT_DATA = "stubs/hdhomerun/data.json";
    /** The app's setting that points the cloud URLs it names at this machine. */
    public static final String CLOUD_PROPERTY = "hdhomerun.cloud";

    private final JsonObject data;
    private final HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private HdHomeRunDevice(JsonObject data, int port) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    /** Starts the device on the given port (0 = a free one) serving stubs/hdhomerun/data.json. */
    public static HdHomeRunDevice start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA));
    }

    public static HdHomeRunDevice start(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            HdHomeRunDevice device = new HdHomeRunDevice(JsonParser.parseReader(reader).getAsJsonObject(), port);
            device.server.start();
            return device;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5004;
        HdHomeRunDevice device = start(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("HDHomeRun tuner on " + device.baseUrl() + " (discover.json, lineup.json, /auto/v...);"
                + " cloud setting: -D" + CLOUD_PROPERTY + "=" + device.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The device's base URL, as a user types it: no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            // The Host header, port included, becomes every URL handed out. A real tuner names its
            // own address, so a client calling by localhost gets localhost URLs back here.
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.equals("/discover.json")) {
                json(ex, discover(base));
            } else if (path.equals("/lineup.json")) {
                json(ex, lineup(base));
            } else if (path.startsWith("/auto/v")) {
                stream(ex, path.substring("/auto/v".length()));
            } else if (path.equals("/discover")) {
                json(ex, cloudDiscover(base));
            } else if (path.equals("/api/account")) {
                json(ex, account(q.get("DeviceAuth")));
            } else if (path.equals("/api/guide.php")) {
                guide(ex, q);
            } else if (path.equals("/api/xmltv.php")) {
                xmltv(ex, q);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private JsonObject device() {
        return data.getAsJsonObject("device");
    }

    // ---- the device ----

    private JsonObject discover(String base) {
        JsonObject d = device();
        JsonObject out = new JsonObject();
        for (String key : new String[] {"FriendlyName", "ModelNumber", "FirmwareName", "FirmwareVersion", "DeviceID", "DeviceAuth"}) {
            out.add(key, d.get(key));
        }
        out.add("TunerCount", d.get("TunerCount"));
        out.addProperty("BaseURL", base);
        out.addProperty("LineupURL", base + "/lineup.json");
        return out;
    }

    private JsonArray lineup(String base) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String key : new String[] {"GuideNumber", "GuideName", "VideoCodec", "AudioCodec"}) {
                item.add(key, c.get(key));
            }
            if (c.get("HD").getAsInt() == 1) item.addProperty("HD", 1);
            item.addProperty("URL", base + "/auto/v" + c.get("GuideNumber").getAsString());
            out.add(item);
        }
        return out;
    }

    /** A few seconds' worth of MPEG-TS null packets, so a player sees a transport stream. */
    private void stream(HttpExchange ex, String number) throws IOException {
        if (channel(number) == null) {
            send(ex, 404, "text/plain", "Unknown Channel");
            return;
        }
        // 200 packets of 188 bytes, 37,600 in all, and then the response ends. A real tuner keeps
        // sending the live channel until the client hangs up, so a player here soon reaches the
        // end of the stream and decodes no picture, since null packets carry none.
        byte[] packets = new byte[188 * 200];
        for (int i = 0; i < packets.length; i += 188) {
            packets[i] = 0x47;              // sync byte
            packets[i + 1] = 0x1F;          // PID 0x1FFF: null packet
            packets[i + 2] = (byte) 0xFF;
            packets[i + 3] = (byte) (0x10 | ((i / 188) & 0x0F)); // payload only, continuity counter
        }
        ex.getResponseHeaders().add("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, packets.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(packets);
        }
    }

    private JsonObject channel(String number) {
        for (JsonElement e : data.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("GuideNumber").getAsString().equals(number)) return e.getAsJsonObject();
        }
        return null;
    }

    // ---- the cloud ----

    /** The devices the cloud knows on this network: the tuner, and its storage engine when it has one. */
    private JsonArray cloudDiscover(String base) {
        JsonObject d = device();
        String ip = base.replaceFirst("^http://", "").replaceFirst(":\\d+$", "");
        JsonArray out = new JsonArray();
        JsonObject tuner = new JsonObject();
        tuner.add("DeviceID", d.get("DeviceID"));
        tuner.addProperty("LocalIP", ip);
        tuner.addProperty("BaseURL", base);
        tuner.addProperty("DiscoverURL", base + "/discover.json");
        tuner.addProperty("LineupURL", base + "/lineup.json");
        out.add(tuner);
        if (d.has("StorageID")) {
            JsonObject storage = new JsonObject();
            storage.add("StorageID", d.get("StorageID"));
            storage.addProperty("LocalIP", ip);
            storage.addProperty("BaseURL", base);
            storage.addProperty("StorageURL", base + "/recorded_files.json");
            out.add(storage);
        }
        return out;
    }

    /** The account that holds this DeviceAuth; an unregistered device has no account. */
    private JsonObject account(String deviceAuth) {
        JsonObject out = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            for (JsonElement auth : a.getAsJsonArray("DeviceAuth")) {
                if (auth.getAsString().equals(deviceAuth)) {
                    for (String key : new String[] {"AccountEmail", "AccountState", "DvrActive", "AccountDeviceIDs"}) {
                        out.add(key, a.get(key));
                    }
                    return out;
                }
            }
        }
        out.addProperty("AccountState", "Unregistered");
        return out;
    }

    private boolean knownAuth(String deviceAuth) {
        return device().get("DeviceAuth").getAsString().equals(deviceAuth);
    }

    /** JSON guide from Start (epoch seconds, default now) for guide_hours hours. */
    private void guide(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!knownAuth(q.get("DeviceAuth"))) {
            send(ex, 403, "text/plain", "invalid DeviceAuth");
            return;
        }
        long start = q.containsKey("Start") ? Long.parseLong(q.get("Start")) : System.currentTimeMillis() / 1000L;
        long end = start + data.get("guide_hours").getAsLong() * 3600L;
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject ch = new JsonObject();
            ch.add("GuideNumber", c.get("GuideNumber"));
            ch.add("GuideName", c.get("GuideName"));
            ch.add("Affiliate", c.get("Affiliate"));
            JsonArray items = new JsonArray();
            for (long[] slot : slots(c, start, end)) {
                JsonObject s = slotEntry(c, slot);
                JsonObject item = new JsonObject();
                item.addProperty("StartTime", slot[0]);
                item.addProperty("EndTime", slot[1]);
                item.add("Title", s.get("title"));
                item.add("Synopsis", s.get("synopsis"));
                items.add(item);
            }
            ch.add("Guide", items);
            out.add(ch);
        }
        json(ex, out);
    }

    /** XMLTV guide: every channel, and its programmes from the start of this hour for guide_hours hours. */
    private void xmltv(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!knownAuth(q.get("DeviceAuth"))) {
            send(ex, 403, "text/plain", "invalid DeviceAuth");
            return;
        }
        long now = System.currentTimeMillis() / 1000L;
        long start = now - now % 3600L;
        long end = start + data.get("guide_hours").getAsLong() * 3600L;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            xml.append("  <channel id=\"").append(esc(c.get("XmltvId").getAsString())).append("\">\n")
                    .append("    <display-name>").append(esc(c.get("GuideName").getAsString())).append("</display-name>\n")
                    .append("    <lcn>").append(esc(c.get("GuideNumber").getAsString())).append("</lcn>\n")
                    .append("  </channel>\n");
        }
        for (JsonElement e : data.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            for (long[] slot : slots(c, start, end)) {
                JsonObject s = slotEntry(c, slot);
                xml.append("  <programme start=\"").append(fmt.format(new Date(slot[0] * 1000L)))
                        .append("\" stop=\"").append(fmt.format(new Date(slot[1] * 1000L)))
                        .append("\" channel=\"").append(esc(c.get("XmltvId").getAsString())).append("\">\n")
                        .append("    <title>").append(esc(s.get("title").getAsString())).append("</title>\n")
                        .append("    <desc>").append(esc(s.get("synopsis").getAsString())).append("</desc>\n")
                        .append("  </programme>\n");
            }
        }
        xml.append("</tv>\n");
        send(ex, 200, "application/xml", xml.toString());
    }

    /**
     * The schedule repeats from midnight UTC; returns the [start, end, index] of each slot that
     * overlaps [from, to).
     */
    private static java.util.List<long[]> slots(JsonObject channel, long from, long to) {
        JsonArray schedule = channel.getAsJsonArray("schedule");
        java.util.List<long[]> out = new java.util.ArrayList<>();
        long t = from - from % 86400L;
        int i = 0;
        while (t < to) {
            long len = schedule.get(i % schedule.size()).getAsJsonObject().get("minutes").getAsLong() * 60L;
            if (t + len > from) out.add(new long[] {t, t + len, i % schedule.size()});
            t += len;
            i++;
        }
        return out;
    }

    private static JsonObject slotEntry(JsonObject channel, long[] slot) {
        return channel.getAsJsonArray("schedule").get((int) slot[2]).getAsJsonObject();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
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
