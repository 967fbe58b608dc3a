package stubs.panel;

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
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stands in for the maker's service panel, which can't be had here. Its data file
 * (stubs/panel/data.json) lists devices by the md5 of their lower-case MAC address, each with the
 * service the panel hands out (type playlist, xtreamcodes or mac, with its lock/hide flags).
 * GET /panel serves the panel page and a session cookie; POST /panel/get.php with form field m
 * (the md5) answers that device's service as a JSON object, or {"type":"error"} for an unknown
 * hash.
 *
 * Start by hand: java -cp target/classes:$(cat target/cp.txt) stubs.panel.PanelServer 8082 [data.json]
 * and run the app with -Dtuner.panel.url=http://127.0.0.1:8082/panel
 */
public final class PanelServer {

    public static final String DEFAULT_DATA = "stubs/panel/data.json";

    private final JsonObject data;
    private final HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private PanelServer(JsonObject data, int port) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a panel on the given port (0 = a free one) serving stubs/panel/data.json. */
    public static PanelServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_DATA));
    }

    public static PanelServer start(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            PanelServer panel = new PanelServer(JsonParser.parseReader(reader).getAsJsonObject(), port);
            panel.server.start();
            return panel;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        PanelServer panel = start(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA));
        System.out.println("Panel on " + panel.panelUrl() + " (get.php); run the app with -Dtuner.panel.url=" + panel.panelUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The panel page's address, the value for the app's tuner.panel.url setting. */
    public String panelUrl() {
        return "http://127.0.0.1:" + port() + "/panel";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/panel/get.php") && "POST".equals(ex.getRequestMethod())) {
                get(ex, form(ex.getRequestBody()).get("m"));
            } else if (path.equals("/panel") || path.equals("/panel/")) {
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + UUID.randomUUID() + "; Path=/panel");
                send(ex, 200, "text/html", "<html><head><title>Panel</title></head>"
                        + "<body><h1>Panel</h1><p>Devices: " + devices().size() + "</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The service of the device whose MAC hash was posted, without the hash itself. */
    private void get(HttpExchange ex, String hash) throws IOException {
        for (JsonElement element : devices()) {
            JsonObject device = element.getAsJsonObject();
            if (hash != null && device.get("hash").getAsString().equalsIgnoreCase(hash.trim())) {
                JsonObject reply = device.deepCopy();
                reply.remove("hash");
                send(ex, 200, "application/json", gson.toJson(reply));
                return;
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("type", "error");
        error.addProperty("macaddress", "");
        send(ex, 200, "application/json", gson.toJson(error));
    }

    private JsonArray devices() {
        return data.getAsJsonArray("devices");
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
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
