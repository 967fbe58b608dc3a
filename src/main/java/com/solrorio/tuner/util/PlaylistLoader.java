/*
 * Turns IPTV sources into readable playlist streams. openStream reads a local URI through the
 * content resolver or fetches a remote one over OkHttp, decompressStream picks gzip, xz or raw
 * reading from the first two bytes, and two builders write M3U text from Xtream panel or MAC
 * portal channel JSON. Services are looked up through IptvServiceLoader, and their active groups,
 * when listed, limit which channels are written. The MAC methods share the PortalClient singleton
 * through macPortal: resolveMacToken configures it, logs in and returns all-channel JSON, while
 * buildMacPlaylist reconfigures it when needed and parses channel JSON from a file.
 */
package com.solrorio.tuner.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.playlist.PrefsHelper;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.model.XtreamPanelAPI;
import com.solrorio.tuner.model.LiveStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import network.HttpClientFactory;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import org.tukaani.xz.XZInputStream;
import app.json.GenreCache;
import app.json.PortalClient;
import app.keys.GenreParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public final class PlaylistLoader {

    public final PlaylistCache appState;

    public EpgParser.ImportResult session;

    /**
     * Set to the PortalClient singleton by resolveMacToken and buildMacPlaylist.
     */
    public PortalClient macPortal;

    /**
     * Created lazily on the first getInstance call; each construction also reassigns the static
     * store to EpgParser's instance.
     */
    public static PlaylistLoader instance = null;

    public PlaylistLoader() {
        store = EpgParser.getInstance();
        appState = PlaylistCache.getInstance();
    }

    public static PlaylistLoader getInstance() {
        if (instance == null) {
            instance = new PlaylistLoader();
        }
        return instance;
    }

    public static EpgParser store;

    /**
     * Opens a playlist either from a local resource/file or over HTTP. Xtream panel
     * services are queried with a POST to their panel_api.php endpoint.
     */
    public static InputStream openStream(Context context, Uri uri) {
        // Kept as the User-Agent header when reading the preference throws.
        String userAgent = "Mozilla";
        try {
            userAgent = PrefsHelper.getUserAgent(context);
        } catch (Exception e) {
            /* ignore Exception */
        }

        // Resource, content and file URIs are read through the content resolver. Every other scheme is
        // fetched over HTTP.
        boolean isLocalFile = ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme()) ||
                ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                ContentResolver.SCHEME_FILE.equals(uri.getScheme());
        // Local reads fill queue and remote reads fill source. Whichever is set is wrapped in an
        // Okio buffer at the end, and when neither is, null is returned.
        InputStream queue = null;
        Source source = null;
        if (isLocalFile) {
            // Without a context a local URI is not opened, so the method falls through and returns
            // null.
            if (context != null) {
                try {
                    queue = context.getContentResolver().openInputStream(uri);
                    queue = new LargeBufferInputStream(queue);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else {
            // The service lookup uses the full URI string; without a context no service is found
            // and a plain GET is sent.
            IptvService iptv = null;
            if (context != null) {
                IptvServiceLoader svcDb = new IptvServiceLoader(context);
                iptv = svcDb.getService(uri.toString());
            }
            Request request = null;
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(uri.toString());
            requestBuilder.addHeader("Connection", "keep-alive");
            requestBuilder.addHeader("User-Agent", userAgent);
            request = requestBuilder.build();
            // For a service of type 1002 whose playlist URL mentions panel_api.php, the GET is
            // replaced by a POST of the trimmed Xtream username and password to the server's
            // /panel_api.php.
            if (iptv != null && iptv.getServiceType() == 1002 && iptv.getPlaylistUrl().toLowerCase().contains("panel_api.php")) {
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                formBodyBuilder.add("username", iptv.getXcUsername().trim());
                formBodyBuilder.add("password", iptv.getXcPassword().trim());
                FormBody form_body = formBodyBuilder.build();
                Request.Builder builder = new Request.Builder();
                builder.url(iptv.getXcServerUrl() + "/panel_api.php");
                builder.addHeader("Connection", "keep-alive");
                builder.addHeader("User-Agent", userAgent);
                builder.method("POST", form_body);
                request = builder.build();
            }
            Response response = null;
            try {
                // A per-call copy of the shared client gets a GzipInterceptor, so gzip-encoded
                // bodies arrive already decompressed while the factory's client is left as it was.
                HttpClientFactory factory = HttpClientFactory.getInstance();
                OkHttpClient client = factory.getClient(context);
                OkHttpClient.Builder builder = client.newBuilder();
                GzipInterceptor gzipInterceptor = new GzipInterceptor();
                builder.addInterceptor(gzipInterceptor);
                client = builder.build();
                response = client
                        .newCall(request)
                        .execute();
                final ResponseBody body = response.body();
                source = body.source();
                // A non-success status closes the response and drops the source, so the caller
                // gets null rather than the error body.
                if ( ! response.isSuccessful()) { response.close(); source = null; }

            } catch (IOException e) {
                // After an IOException source stays null and null is returned.
                e.printStackTrace();
            }
        }

        if (source != null) {
            BufferedSource responseSource = Okio.buffer(source);
            queue = responseSource.inputStream();
        } else if (queue != null) {
            BufferedSource responseSource = Okio.buffer(Okio.source(queue));
            queue = responseSource.inputStream();
        }

        return queue;
    }


    /**
     * Detects the first two bytes of {@code raw} and returns the matching
     * decompressing stream — gzip via {@code GZIPInputStream}, xz via
     * {@code XZInputStream} — or the unread stream itself for uncompressed input. The
     * peeked magic bytes are unread so the returned stream starts at byte 0.
     */
    public static InputStream decompressStream(InputStream raw) {
        if (raw == null) return null;
        // A pushback capacity of two lets both peeked bytes be unread.
        PushbackInputStream pb = new PushbackInputStream(raw, 2);
        try {
            int b0 = pb.read();
            // An empty stream is returned as is, and a one-byte stream gets its single byte back.
            if (b0 == -1) return pb;
            int b1 = pb.read();
            if (b1 == -1) { pb.unread(b0); return pb; }
            pb.unread(new byte[]{(byte) b0, (byte) b1});
            // The first byte is the low byte: a gzip header 0x1F 0x8B gives 0x8B1F, and an xz
            // header beginning 0xFD 0x37 gives 0x37FD.
            int magic = (b1 << 8) | b0;
            // Gzip input is read through a 512 KiB buffer.
            if (magic == 0x8B1F) return new GZIPInputStream(pb, 512 * 1024);
            if (magic == 0x37FD) return new XZInputStream(pb);
            return pb;
        } catch (IOException e) {
            return raw;
        }
    }

    /**
     * Returns null when the file cannot be opened or parsed, after printing the stack trace.
     */
    public static XtreamPanelAPI readPanelApi(String fileName) {
        final File jsonFile = new File(fileName);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeSpecialFloatingPointValues();
        gsonBuilder.serializeNulls();
        final Gson gson = gsonBuilder.create();
        XtreamPanelAPI obj = null;
        try {
            FileReader reader = new FileReader(jsonFile);
            obj = gson.fromJson(reader, XtreamPanelAPI.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Channels are written in the map's iteration order, and a missing channel map yields just the
     * #EXTM3U line.
     */
    public static ByteArrayInputStream buildXtreamPlaylist(Context context, XtreamPanelAPI apiObj, String servicename) {

        ArrayList<String> activeGroups = new ArrayList<>();

        if (servicename != null) {
            IptvServiceLoader svcDb = new IptvServiceLoader(context);
            IptvService iptvService = svcDb.getService(servicename);
            // A null name, an unknown service, or an empty or null group list leaves the output
            // unfiltered by group.
            if (iptvService != null) activeGroups = iptvService.getActiveGroups();
        }

        String serverUrl = "http://" + apiObj.getServerInfo().getUrl() + ":" + apiObj.getServerInfo().getPort();
        String xcusername = apiObj.getUserInfo().getUsername();
        String xcpassword = apiObj.getUserInfo().getPassword();
        Map<String, LiveStreams> channels = new HashMap<String, LiveStreams>();
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("#EXTM3U");
        if (apiObj.getAvailableChannels() != null) channels = apiObj.getAvailableChannels();
        for (Map.Entry<String, LiveStreams> entry : channels.entrySet()) {
            LiveStreams channel = entry.getValue();
            // Only entries whose stream type is live, ignoring case, and which have a stream id
            // and a name are written.
            if (channel.getStreamType() == null
                    || !channel.getStreamType().equalsIgnoreCase("live")
                    || channel.getStreamId() == null
                    || channel.getName() == null) continue;
            if (activeGroups != null && activeGroups.size() > 0 && !activeGroups.contains(channel.getCategoryName()))
                continue;
            if (channel.getName().contains("====") || channel.getName().contains("----") || channel.getName().contains("****")) {
                // This is a group separator entry
                continue;
            }

            // A missing EPG id or the literal text null becomes an empty tvg-id.
            if ((channel.getEpgChannelId() != null && channel.getEpgChannelId().equalsIgnoreCase("null")) || channel.getEpgChannelId() == null) {
                channel.setEpgChannelId("");
            }
            // The escaped name fills both tvg-name and the display title after the comma.
            String header = String.format("#EXTINF:-1 tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s",
                    channel.getEpgChannelId(), GenreParser.escape(channel.getName()), channel.getStreamIcon(), channel.getCategoryName(), GenreParser.escape(channel.getName()));
            String url = serverUrl + "/" + xcusername + "/" + xcpassword + "/" + channel.getStreamId();
            strBuilder.append("\n");
            strBuilder.append(header);
            strBuilder.append("\n");
            strBuilder.append(url);
        }
        channels.clear(); /* no longer needed */
        final String m3u = strBuilder.toString();
        return new ByteArrayInputStream(m3u.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the portal's all-channel JSON, or null when the name is null, the service is
     * unknown, or login answers with text starting APIERROR.
     */
    public final String resolveMacToken(Context context, String servicename) {
        if (servicename == null) return null;
        IptvServiceLoader svcDb = new IptvServiceLoader(context);
        IptvService iptvService = svcDb.getService(servicename);
        if (iptvService == null) return null;
        final String macPortalUrl = iptvService.getMacPortalUrl();
        final String macAddress = iptvService.getMacAddress();
        final String macUsername = iptvService.getMacUsername();
        final String macPassword = iptvService.getMacPassword();
        final String macDeviceID = iptvService.getMacDeviceID();
        final String macSerialNo = iptvService.getMacSerialNo();

        String strResult = null;
        macPortal = PortalClient.getInstance();

        Context c = context.getApplicationContext();

        // The client is reconfigured and logged in again when it has no token, portal URL or MAC,
        // or when its portal URL or MAC differs from the service's ignoring case; otherwise the
        // existing session is reused.
        if (macPortal.token == null || macPortal.portalUrl == null || macPortal.macAddress == null ||
                !macPortal.portalUrl.toLowerCase().equals(macPortalUrl.toLowerCase()) ||
                !macPortal.macAddress.toLowerCase().equals(macAddress.toLowerCase())) {

            // Login name and password are set only when both are non-empty; otherwise only the
            // server, MAC and timezone are set.
            if (macUsername != null && macPassword != null && !TextUtils.isEmpty(macUsername) && !TextUtils.isEmpty(macPassword)) {
                PortalClient.getInstance().setServer(
                        macPortalUrl,
                        macAddress);
                PortalClient.getInstance().timezone = TimeZone.getDefault().getID();
                PortalClient loginClient = PortalClient.getInstance();
                loginClient.login = macUsername;
                loginClient.password = macPassword;
            } else {
                PortalClient.getInstance().setServer(
                        macPortalUrl,
                        macAddress);
                PortalClient.getInstance().timezone = TimeZone.getDefault().getID();
            }
            // Device id and serial number are applied only when the service has them, so empty
            // values do not overwrite the client's.
            if (!TextUtils.isEmpty(macDeviceID)) PortalClient.getInstance().deviceId = macDeviceID;
            if (!TextUtils.isEmpty(macSerialNo)) PortalClient.getInstance().serialNumber = macSerialNo;

            if (PortalClient.getInstance().login(c).startsWith("APIERROR")) return null;

            strResult = macPortal.getAllChannelsJson();
        } else {
            // With a reused session the watchdog call is made before the channel list is fetched.
            PortalClient.getInstance().getWatchdogEvents();
            strResult = macPortal.getAllChannelsJson();
        }
        return strResult;
    }

    /** The portal's root for its logos: "/c/" becomes "/", and a trailing "/c" loses its "c". */
    public static String portalRoot(String portalUrl) {
        portalUrl = portalUrl.replace("/c/", "/");
        if (portalUrl.endsWith("/c")) {
            portalUrl = portalUrl.substring(0, portalUrl.length() - 1);
        }
        return portalUrl;
    }

    /**
     * Returns null for a null name, an unknown service or unreadable JSON, and an empty stream
     * when no channel survives the filters.
     */
    public final ByteArrayInputStream buildMacPlaylist(Context context, String servicename, String jsonFileName) {
        ArrayList<String> activeGroups = new ArrayList<>();
        List<TunerModels.Genre> macGenres = new ArrayList<>();
        String serverAddress = "";
        boolean flussonicFlag = false;
        if (servicename == null) return null;
        IptvServiceLoader svcDb = new IptvServiceLoader(context);
        IptvService iptvService = svcDb.getService(servicename);
        if (iptvService == null) return null;
        activeGroups = iptvService.getActiveGroups();
        macGenres = iptvService.getMacGenres();
        serverAddress = iptvService.getMacPortalUrl();
        String macAddress = iptvService.getMacAddress();
        String macUsername = iptvService.getMacUsername();
        String macPassword = iptvService.getMacPassword();
        final String macDeviceID = iptvService.getMacDeviceID();
        final String macSerialNo = iptvService.getMacSerialNo();
        flussonicFlag = iptvService.useSvcChannelNumbers();

        macPortal = PortalClient.getInstance();
        PortalClient macPortal = this.macPortal;
        // Unlike resolveMacToken, here the client is reconfigured only when its server or MAC
        // differ, comparing the portal with isSamePortal and the MAC ignoring case, and no login
        // is made.
        boolean reconnect = macPortal == null ||
                macPortal.serverAddress == null ||
                macPortal.macAddress == null ||
                !PortalClient.isSamePortal(macPortal.serverAddress, serverAddress) ||
                !macPortal.macAddress.toUpperCase().equals(macAddress.toUpperCase());
        if (reconnect) {
            if (macUsername != null && macPassword != null && !TextUtils.isEmpty(macUsername) && !TextUtils.isEmpty(macPassword)) {
                macPortal.setServer(
                        serverAddress,
                        macAddress);
                macPortal.timezone = TimeZone.getDefault().getID();
                macPortal.login = macUsername;
                macPortal.password = macPassword;
            } else {
                macPortal.setServer(
                        serverAddress,
                        macAddress);
                macPortal.timezone = TimeZone.getDefault().getID();
            }

            if (!TextUtils.isEmpty(macDeviceID))
                macPortal.deviceId = macDeviceID;
            if (!TextUtils.isEmpty(macSerialNo))
                macPortal.serialNumber = macSerialNo;
        }
        // Logos are then resolved against the client's serverAddress rather than the service's
        // stored URL.
        serverAddress = macPortal.serverAddress;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeSpecialFloatingPointValues();
        gsonBuilder.serializeNulls();
        final Gson gson = gsonBuilder.create();
        File f = new File(jsonFileName);
        TunerModels.SvrResponse portal = null;
        try {
            FileReader reader = new FileReader(f);
            // ChannelsResponseType supplies the Type that Gson uses to parse the file.
            Type channelMapType = new ChannelsResponseType().getType();
            portal = gson.fromJson(reader, channelMapType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (portal == null) return null;

        // Group titles come from the service's stored MAC genres, looked up by each channel's
        // tv_genre_id. An unknown genre gives an empty title, which the active-group filter
        // rejects unless the list is empty or contains an empty name.
        final GenreCache cache = new GenreCache();
        for (int i = 0; i < macGenres.size(); i++) {
            cache.cacheGenre(macGenres.get(i));
        }
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("#EXTM3U");
        for (TunerModels.Channel channel : ((TunerModels.Channels) portal.js).data) {

            if (channel.name == null || channel.tv_genre_id == null)
                continue;

            if (channel.name.contains("====") || channel.name.contains("----") || channel.name.contains("****")) {
                // This is a group separator entry
                continue;
            }
            // A channel whose command array is missing or empty is dropped.
            if (channel.cmds == null || channel.cmds.length <= 0) {
                continue;
            }
            String genre_id = channel.tv_genre_id;
            String chgroup = "";
            GenreCache genre = (GenreCache) cache.genresById.get(genre_id);
            if (genre != null) chgroup = genre.title;
            if (activeGroups != null && activeGroups.size() > 0 && !activeGroups.contains(chgroup))
                continue;
            serverAddress = portalRoot(serverAddress);
            if (!channel.logo.isEmpty() && !channel.logo.startsWith("http://") && !channel.logo.startsWith("https://")) {
                channel.logo = serverAddress + "misc/logos/320/" + channel.logo;
            }

            if ((channel.xmltv_id != null && channel.xmltv_id.toLowerCase().equals("null")) || channel.xmltv_id == null)
                channel.xmltv_id = "";
            // An empty EPG id falls back to the channel name for tvg-id.
            String xmltvID = channel.xmltv_id.trim().equals("") ? channel.name : channel.xmltv_id;
            String header = "";
            // When the service uses its own channel numbers and the number parses above zero,
            // tvg-chno is added and the raw, possibly empty, xmltv_id is used instead of the name
            // fallback.
            if (flussonicFlag && Integer.parseInt(channel.number) > 0)
                header = String.format("#EXTINF:-1 tvg-chno=\"%s\" tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s",
                        String.valueOf(channel.number), channel.xmltv_id, GenreParser.escape(channel.name), channel.logo, chgroup, GenreParser.escape(channel.name));
            else
                header = String.format("#EXTINF:-1 tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s",
                        xmltvID, GenreParser.escape(channel.name), channel.logo, chgroup, GenreParser.escape(channel.name));

            // Only the first command is used, and a missing or empty id drops the channel after
            // its header was built.
            if (channel.cmds[0].id == null) continue;
            if (TextUtils.isEmpty(channel.cmds[0].id)) continue;
            String _url = "";
            // A URL already pointing at /localhost/ is split at its first space into command and
            // address, with spaces removed. Without a space both parts stay empty and _url is a
            // single space.
            if (channel.cmds[0].url.toLowerCase().contains("/localhost/")) {
                String pipeCmd = "";
                String urlcmd = "";
                if (channel.cmds[0].url.toLowerCase().contains(" ")) {
                    pipeCmd = channel.cmds[0].url.split(" ", 2)[0].replaceAll(" ", "");
                    urlcmd = channel.cmds[0].url.split(" ", 2)[1].replaceAll(" ", "");
                }
                _url = pipeCmd + " " + urlcmd;
            } else if (channel.cmds[0].url.toLowerCase().contains(" ")) {
                String pipeCmd = channel.cmds[0].url.split(" ", 2)[0].replaceAll(" ", "");
                String urlcmd = channel.cmds[0].url.split(" ", 2)[1].replaceAll(" ", "");

                if (channel.cmds[0].flussonic_tmp_link != null && channel.cmds[0].flussonic_tmp_link.equals("1"))
                    _url = pipeCmd + " " + "http:\\/\\/localhost\\/ch\\/" + channel.cmds[0].id + "";
                else
                    _url = pipeCmd + " " + "http:\\/\\/localhost\\/ch\\/" + channel.cmds[0].id + "_";
            } else {
                // Without a command word, ffrt is used when flussonic_tmp_link is 1 and ffmpeg
                // otherwise.
                if (channel.cmds[0].flussonic_tmp_link != null && channel.cmds[0].flussonic_tmp_link.equals("1"))
                    _url = "ffrt http:\\/\\/localhost\\/ch\\/" + channel.cmds[0].id + "";
                else
                    _url = "ffmpeg http:\\/\\/localhost\\/ch\\/" + channel.cmds[0].id + "_";
            }
            String token = null;
            try {
                // The command and the service name, joined by |, are encoded into a token; a
                // failed or null encoding skips the channel.
                token = TokenCodec.encode(_url + "|" + servicename);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (token == null) continue;
            String xurl = "http://localhost/ch/" + "XCMDX" + "|" + token;
            strBuilder.append("\n");
            strBuilder.append(header);
            strBuilder.append("\n");
            strBuilder.append(xurl);
        }
        String m3u = strBuilder.toString();
        // A playlist holding only the header is returned as an empty stream.
        if (m3u.trim().equals("#EXTM3U")) m3u = "";
        return new ByteArrayInputStream(m3u.getBytes(StandardCharsets.UTF_8));
    }
}
