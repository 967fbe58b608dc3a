/*
 * Turns IPTV channel sources into ChannelInfo rows for a TV input: channels come from the
 * XtreamApiClient singleton (service type 1002), the PortalClient singleton (type 1004) or an M3U
 * stream read by M3uParser. loadChannels first collects AvContent entries from the chosen source,
 * then indexes the channels already stored for the service in the two static maps. It then calls
 * buildChannel for each entry; buildChannel reads those maps to carry over a stored EPG id,
 * favorite flag and genres. Stored numbers can override display numbers, and the result is keyed
 * by video URL. rebuildChannel runs buildChannel again for an existing row and keeps that row's
 * identity, so the static maps must be filled by a previous loadChannels before either builder is
 * used.
 */
package com.solrorio.tuner.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import androidx.datastore.preferences.protobuf.M3uParser;
import androidx.leanback.widget.GuidedAction;

import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.solrorio.tuner.model.AvContent;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels.Channel;
import com.solrorio.tuner.model.TunerModels.Channels;
import com.solrorio.tuner.model.TunerModels.Genre;
import com.solrorio.tuner.model.TunerModels.SvrResponse;
import com.solrorio.tuner.model.XMLChannel;
import com.solrorio.tuner.model.LiveStreams;
import com.solrorio.tuner.model.pojo.PanelLivePojo;
import com.solrorio.tuner.tv.settings.PlaybackQuickSettingsActivity;
import com.solrorio.tv.R;

import app.config.TvConfig;
import content.ContentKeys;
import com.solrorio.tuner.util.IptvServiceLoader;
import app.json.GenreCache;
import app.json.PortalClient;
import app.json.XtreamApiClient;
import app.prefs.AppPrefs;
import prefs.SettingsPrefs;
import settings.SettingsHolder;
import app.tvsetup.BaseChannelSetupFragment;
import app.tvsetup.EpgRefreshTask;
import app.keys.GenreParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Utility class to import channels from an {@link InputStream} or an IPTV service into
 * {@link ChannelInfo} objects.
 */
public final class ChannelImporter {

    /**
     * Scheme that toResourceUri puts on the URIs it builds for bundled resources.
     */
    private static final String URI_SCHEME_ANDROID_RESOURCE = "android.resource";

    /**
     * When non-null, loadChannels casts this to BaseChannelSetupFragment outside any try block, so
     * an object of any other type set here makes loadChannels throw ClassCastException.
     */
    public static ProgressListener progressListener = null;
    /**
     * Marker interface with no methods; progress is written through the fragment that implements
     * it.
     */
    public interface ProgressListener {
    }

    /**
     * Stored channels keyed by int hash; loadChannels replaces the whole map before each build
     * pass, and buildChannel reads it to restore EPG id, favorite flag and genres.
     */
    public static TreeMap<Integer, AvContent> contentsByHash= new TreeMap<Integer, AvContent>();
    /**
     * Stored channels keyed by title, used as a fallback lookup; when two stored channels share a
     * title, the one put last wins.
     */
    public static TreeMap<String, AvContent> contentsByTitle= new TreeMap<String, AvContent>();

    /**
     * The originalNetworkId argument is only the fallback EPG id, while the channel's real
     * originalNetworkId is a hash of link and title; defaultLogo goes into the provider data only
     * when logoUrl is empty.
     */
    public static ChannelInfo buildChannel(Context context, String title, String number, int originalNetworkId, String logoUrl, String link, String group, String[] genres, String defaultLogo) {
        String encodedLink = link;
        // Portal links built by loadChannels already carry this prefix and are used unchanged; any
        // other link is passed through TunerUtils.encodeUrl.
        if (!link.startsWith("http://localhost/ch/XCMDX")) {
            try {
                // If encoding throws, encodedLink keeps the raw link, so the hash below is
                // computed over the raw text.
                encodedLink = TunerUtils.encodeUrl(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ChannelInfo builder = new ChannelInfo();
        ChannelModelData params = new ChannelModelData();
        int epg_id = originalNetworkId;
        List<String> genresList = new ArrayList<>();

        String favorite = "";
        // The hash lookup is used whenever the hash map has entries; the title map is consulted
        // only when the hash map is empty, so a hash miss on a non-empty map restores nothing.
        if (contentsByHash.size() > 0 && encodedLink != null) {
            Integer conHash = (encodedLink + title).hashCode();
            if (contentsByHash.get(conHash) != null) {
                epg_id  = contentsByHash.get(conHash).getId();
                favorite = contentsByHash.get(conHash).isFavorite();
                if (contentsByHash .get(conHash).getGenres() != null && !TextUtils.isEmpty(contentsByHash.get(conHash).getGenres())) {
                    // Stored genres are one comma-separated string, e.g. "NEWS,SPORTS" becomes
                    // ["NEWS", "SPORTS"]; the resulting list is fixed-size and replaces the genres
                    // argument later.
                    genresList = Arrays .asList(contentsByHash.get(conHash).getGenres().split(","));
                }
                // A stored id of 0 or -1 counts as no id, so the caller's value is kept.
                if (epg_id == 0 || epg_id == -1) {
                    epg_id = originalNetworkId;
                }
                // Only the exact string "yes" marks a favorite; any other stored value gives 0.
                builder.favorite = favorite.equals("yes") ? 1 : 0;
            }

        } else {
            // Same restore as above, matched on exact title instead of the hash.
            if (title != null && contentsByTitle.get(title) != null) {
                epg_id = contentsByTitle.get(title).getId();
                favorite = contentsByTitle .get(title).isFavorite();
                if (contentsByTitle.get(title).getGenres() != null && !TextUtils.isEmpty(contentsByTitle.get(title).getGenres())) {
                    genresList = Arrays.asList(contentsByTitle.get(title).getGenres().split(","));
                }
                if (epg_id == 0 || epg_id == -1) {
                    epg_id = originalNetworkId;
                }
                builder.favorite = favorite.equals("yes") ? 1 : 0;
            }
        }

        try {
            // ChannelModelData.put takes the value first and the key second; failures are
            // swallowed so the channel is still built without that key.
            params.put(epg_id, "epg_id");
        } catch (Exception e){}

        // With no logo URL the provider data gets defaultLogo, or the bundled notvlogo resource
        // URI when defaultLogo is null too.
        if (logoUrl == null || TextUtils.isEmpty(logoUrl)) {
            try {
                params.put(defaultLogo != null ? defaultLogo : toResourceUri(R.raw.notvlogo, context).toString(), "channel_logo");
            } catch (Exception e){}
        } else {
            try {
                params.put(logoUrl, "channel_logo");
            } catch (Exception e) {}
        }

        try {
            // Stored genres win over the genres argument; only when none were restored is the
            // argument array converted to a JSON array.
            params.put((genresList.size() > 0 ? new JSONArray(genresList.toArray(new String[genresList.size()])) : new JSONArray(genres)), "channel_genres");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The raw, unencoded link is stored under "url" in the provider JSON.
            params.json.put("url", link);
        } catch (JSONException e){}

        builder.displayName = title;
        builder.displayNumber = number;
        // Hash of encoded link plus title, the same string hashed at the map lookup, so later runs
        // find this channel again in contentsByHash; a hash of exactly -1 trips the check below.
        builder.originalNetworkId = encodedLink.concat(title).hashCode();
        builder.channelLogo = logoUrl;
        builder.group = group;
        builder.searchable = 1;
        // Provider data is stored as the bytes of its JSON text.
        builder.internalProviderData = params.toString().getBytes();

        builder.appLinkText = context.getResources().getString(R.string.channel_options);

        // App link fields give each channel an options entry with a cog icon and poster in the
        // system TV UI.
        builder.appLinkText = context.getString(R.string.channel_options);
        builder.appLinkIconUri = toResourceUri(R.raw.cog, context).toString();
        builder.appLinkPosterArtUri = toResourceUri(R.drawable.ic_applink_cog, context).toString();
        // The application context is handed to the settings activity through its static field
        // before the intent is built.
        PlaybackQuickSettingsActivity.activityContext = context.getApplicationContext();
        Intent intent = new Intent(context.getApplicationContext(), PlaybackQuickSettingsActivity.class);
        intent.putExtra("TV_CHANNEL_URL", link);
        // The intent carries the raw link as TV_CHANNEL_URL and is stored in its intent: URI form.
        builder.appLinkIntentUri = intent.toUri(Intent.URI_INTENT_SCHEME);

        ChannelInfo copy = new ChannelInfo();
        // A copy is returned instead of the builder itself; -1 is the only network id rejected.
        ChannelInfo.copy(copy, builder);
        if (copy.originalNetworkId == -1) {
            throw new IllegalArgumentException(
                    "This channel must have a valid original network id");
        }
        return copy;
    }

    /**
     * Returns null when the portal connection fails, or when no stream is given and the service is
     * not of type 1002 or 1004; otherwise returns channels in the order of their video URL
     * strings.
     */
    public static ArrayList<ChannelInfo> loadChannels(InputStream in, Context context, SettingsHolder prefs, IptvService service) {
        ArrayList<AvContent> chList = null;
        // Service type 1002: server URL and credentials are put on the shared client singleton
        // before init(context), then live streams are read back from it.
        if (service.getServiceType() == 1002) {
            XtreamApiClient xtreamClient = XtreamApiClient.getInstance();
            xtreamClient.setServerUrl(service.getXcServerUrl());
            xtreamClient.username = service.getXcUsername();
            xtreamClient.password = service.getXcPassword();
            xtreamClient.init(context);
            // Active groups act as an allow list of category names; a null or empty list keeps
            // every category.
            ArrayList<String> genres = service.getActiveGroups();
            ArrayList<PanelLivePojo> livePojos = service.getXcLiveCats();
            // Stream type 0 selects .ts URLs; any other value selects .m3u8.
            long streamType = service.getXcStreamType();
            ArrayList<LiveStreams> streams = XtreamApiClient.getInstance().getLiveStreams();

            chList = new ArrayList<AvContent>();
            String streamUrl = "";
            String epgId = "";
            int hashedEpgKey = 0;
            String genreTitle = "";

            new GenreCache();
            // Fills the static GenreCache maps by id and by title from the live categories;
            // entries stay across calls and later ones with the same key replace earlier ones.
            for (int gi = 0; gi < livePojos.size(); gi++) {
                PanelLivePojo livePojo = livePojos.get(gi);
                GenreCache genreCache = new GenreCache();
                try {
                    genreCache.id = livePojo.getCategoryId();
                    genreCache.title = livePojo.getCategoryName();
                    GenreCache.genresByTitle.put(genreCache.title, genreCache);
                    GenreCache.genresById.put(genreCache.id, genreCache);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (LiveStreams avChannel : streams) {
                // Only entries typed "live" (any case) that have a stream id and a name are kept.
                if (avChannel.getStreamType() == null || !avChannel.getStreamType().equalsIgnoreCase("live")
                        || avChannel.getStreamId() == null || avChannel.getName() == null
                ) continue;

                genreTitle = "";
                String genreId = avChannel.getCategoryId();
                // When the category id is cached, its title replaces the stream's category name,
                // which the group filter then checks; otherwise the stream's own category name is
                // used.
                GenreCache cachedGenre = (GenreCache) GenreCache.genresById.get(genreId);
                if (cachedGenre != null) {
                    genreTitle = cachedGenre.title;
                    avChannel.setCategoryName(genreTitle);
                }

                // && binds tighter than ||: an entry is dropped when it fails the group filter,
                // or, whatever the filter, when its name contains "====", "----" or "****".
                if (genres != null && genres.size() > 0 && !genres.contains(avChannel.getCategoryName())
                        || avChannel.getName().contains("====")
                        || avChannel.getName().contains("----")
                        || avChannel.getName().contains("****")
                ) continue;

                epgId = "";
                // A missing EPG id or the literal text "null" in any case becomes "", whose
                // hashCode is 0; id 0 later triggers the name match against the XML EPG channels.
                if ((avChannel.getEpgChannelId() != null && avChannel.getEpgChannelId().toLowerCase().equals("null"))
                        || avChannel.getEpgChannelId() == null
                ) {
                    avChannel.setEpgChannelId(epgId);
                }
                hashedEpgKey = 0;
                // The EPG id string's hash becomes the content id that buildChannel later uses as
                // its fallback EPG id.
                try {hashedEpgKey = avChannel.getEpgChannelId().hashCode(); }
                catch (Exception e) {e.printStackTrace();}

                if (streamType == 0) {
                    streamUrl = xtreamClient.serverUrl.trim() + "live/"
                            + xtreamClient.username.trim() + "/"
                            + xtreamClient.password.trim() + "/"
                            + avChannel.getStreamId().trim() + ".ts";
                } else {
                    streamUrl = xtreamClient.serverUrl.trim() + "live/"
                            + xtreamClient.username.trim() + "/"
                            + xtreamClient.password.trim() + "/"
                            + avChannel.getStreamId().trim() + ".m3u8";
                }
                try {
                    // The name is normalized by GenreParser before it becomes the title; an entry
                    // whose constructor throws is logged and left out.
                    AvContent channel = new AvContent(
                            GenreParser.normalize(avChannel.getName()), avChannel.getStreamIcon(), avChannel.getCategoryName(), null, streamUrl, hashedEpgKey);
                    chList.add(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (service.getServiceType() == 1004) {

            // Service type 1004: if a previous call marked the endpoint as retried, the thread
            // waits 2 s, then the flag is cleared before connecting; a failed connect makes
            // loadChannels return null.
            PortalClient portalServer = PortalClient.getInstance();
            if (portalServer.endpointRetried == true) {
                try {
                    // wait 2 sec before reusing the portal
                    Thread.currentThread().sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            portalServer.endpointRetried = false; // reset
            if (!PortalClient.connectService(context, portalServer, -1, service)) {
                return null;
            }

            // Active groups filter by genre title; the portal's genre list feeds GenreCache so
            // that genre ids can be turned into titles.
            ArrayList<String> genres = service.getActiveGroups();
            List<Genre> genresLst = service.getMacGenres();

            // get playlist url
            String plUrl = service.getPlaylistUrl();
            // When set, a positive portal channel number is copied onto the entry.
            boolean useChNumbers = service.useSvcChannelNumbers();

            // The response payload is cast to Channels below, so this branch relies on getChannels
            // returning that type in js.
            SvrResponse response = PortalClient.getInstance().getChannels();
            chList = new ArrayList<AvContent>();
            String channelEncStmUrl = "";
            String epgId = "";
            int hashedEpgKey = 0;
            String genreTitle = "";

            new GenreCache();
            // Caches each portal genre in the static GenreCache maps used for the id lookup below.
            for (int gi = 0; gi < genresLst.size(); gi++) {
                GenreCache.cacheGenre(genresLst.get(gi));
            }
            channelEncStmUrl = "";
            for (Channel channel : ((Channels) response.js).data) {
                // Entries without a name, a genre id or a first cmd with a non-empty id are
                // skipped, as are names with separator runs.
                if (channel.name == null || channel.tv_genre_id == null || channel.name.contains("====") ||
                        channel.name.contains("----") || channel.name.contains("****") || channel.cmds == null || channel.cmds.length < 1 ||
                        channel.cmds[0].id == null || TextUtils.isEmpty(channel.cmds[0].id))
                    continue;

                genreTitle = "";
                String genreId = channel.tv_genre_id;
                GenreCache cachedGenre = (GenreCache) GenreCache.genresById.get(genreId);
                if (cachedGenre != null) {
                    genreTitle = cachedGenre.title;
                }
                // An unknown genre id leaves the title as "", so with a non-empty filter that
                // channel is dropped unless "" is in the list.
                if (genres != null && genres.size() > 0 && !genres.contains(genreTitle)) continue;

                String mediaServerAddress = portalServer.serverAddress.replace("/c/", "/");
                // relative logo paths are resolved against the server address
                if (!channel.logo.isEmpty() && !channel.logo.startsWith("http://") && !channel.logo.startsWith("https://"))
                    channel.logo = mediaServerAddress + "misc/logos/320/" + channel.logo;

                epgId = "";
                // Same normalization as the type 1002 branch: a missing or "null" xmltv id becomes
                // "" and hashes to 0.
                if ((channel.xmltv_id != null && channel.xmltv_id.toLowerCase().equals("null"))
                        || channel.xmltv_id == null) {
                    channel.xmltv_id = epgId;
                }
                channel.xmltv_id.trim().equals("");
                hashedEpgKey = 0;
                try {hashedEpgKey = channel.xmltv_id.hashCode(); }
                catch (Exception e) {e.printStackTrace();}

                // append _ to the stream id unless flussonic_tmp_link is set
                String tmp = "";
                // For commands that already point at "/localhost/", the part before the first
                // space and the rest are rejoined with spaces removed; a command without a space
                // yields a single space.
                if (channel.cmds[0].url.toLowerCase().contains("/localhost/")) {
                    String mediaPlayerPrefix = "", mediaPlayer = "";
                    if (channel.cmds[0].url.toLowerCase().contains(" ")) {
                        mediaPlayerPrefix = channel.cmds[0].url.split(" ", 2)[0].replaceAll(" ", "");
                        mediaPlayer = channel.cmds[0].url.split(" ", 2)[1].replaceAll(" ", "");
                    }
                    tmp = mediaPlayerPrefix + " " + mediaPlayer;
                } else {
                    // Otherwise the command's player prefix is kept and the address is replaced by
                    // the local /ch/ path with the cmd id; without a prefix, "ffrt" is used when
                    // flussonic_tmp_link is "1" and "ffmpeg" otherwise. The backslashes are
                    // literal characters in the resulting text.
                    if (channel.cmds[0].url.toLowerCase().contains(" ")) {
                        String mediaPlayerPrefix = channel.cmds[0].url.split(" ", 2)[0].replaceAll(" ", "");
                        String mediaPlayer = channel.cmds[0].url.split(" ", 2)[1].replaceAll(" ", "");
                        if (channel.cmds[0].flussonic_tmp_link != null && channel.cmds[0].flussonic_tmp_link.equals("1")) {
                            tmp = mediaPlayerPrefix + " " + "http:\\/\\/localhost\\/ch\\/" + channel.cmds[0].id;
                        } else {
                            tmp = mediaPlayerPrefix + " " + "http:\\/\\/localhost\\/ch\\/" + channel.cmds[0].id + "_";
                        }
                    } else {
                        if (channel.cmds[0].flussonic_tmp_link != null && channel.cmds[0].flussonic_tmp_link.equals("1")) {
                            tmp = "ffrt http:\\/\\/localhost\\/ch\\/" + channel.cmds[0].id;
                        } else {
                            tmp = "ffmpeg http:\\/\\/localhost\\/ch\\/" + channel.cmds[0].id + "_";
                        }
                    }
                }
                channelEncStmUrl = null;
                // The command and playlist URL are encoded together as one "command|playlistUrl"
                // token; if encoding throws, the URL stays null and the channel is skipped.
                try {channelEncStmUrl = TokenCodec.encode(tmp + "|" + plUrl); }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (channelEncStmUrl != null) {
                    // The XCMDX prefix marks the link as already encoded, so buildChannel and the
                    // numbering pass below leave it as is.
                    channelEncStmUrl = "http://localhost/ch/XCMDX|" + channelEncStmUrl;

                    try	{
                        AvContent channel_ = new AvContent(GenreParser.normalize(channel.name), channel.logo, genreTitle, null,
                                channelEncStmUrl, hashedEpgKey);
                        // channel.number goes through Integer.parseInt inside the try, so a value
                        // that is not an integer throws and the channel is not added at all.
                        if (useChNumbers == true) {
                            // use the service's channel number if positive
                            if (Integer.parseInt(channel.number) > 0) {
                                channel_.setNumber(String.valueOf(channel.number));
                            }
                        }
                        chList.add(channel_);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (in == null && service.getServiceType() == 1006) {
            return null;
        } else if (in != null) { // M3U playlist
            chList = M3uParser.parse(in);
        } else {
            return null;
        }

        // Index of XML EPG channels; if it cannot be built it stays null, and matching by name and
        // icon lookup are both skipped.
        ChannelFileStore.ChannelSelector epgXmlIndex = null;
        try { epgXmlIndex = new ChannelFileStore.ChannelSelector(context.getApplicationContext());
        }catch (Exception e) {
            e.printStackTrace();
        }

        IptvServiceLoader avServiceLoader = new IptvServiceLoader(context);
        // Channels previously saved for this service name are the source of the restore maps.
        ArrayList<AvContent> dbChannels = avServiceLoader.getChannels(service.getServiceName());// cached channels
        // Both maps are rebuilt here before any buildChannel call in the loop below, so restores
        // use only this service's stored channels.
        contentsByHash = new TreeMap<Integer, AvContent>(); // reinit contents hashmap before new reload of cache
        if (!dbChannels.isEmpty()) {
            Integer calculatedAvHash = null;
            for (AvContent channel : dbChannels) {
                calculatedAvHash = null;
                String chUrl = channel.getContentLink();
                String chName = channel.getTitle();
                // Whatever the stored id is, the key ends up equal to the hash of
                // ContentKeys.buildKey(link, title): when the stored id is 0 or differs it is
                // replaced, and otherwise it already equals that hash.
                int storedMd5EpgHash = (int) channel.getContentId();
                calculatedAvHash = (ContentKeys.buildKey(chUrl, chName)).hashCode();
                if (storedMd5EpgHash == 0 || storedMd5EpgHash != calculatedAvHash) {
                    storedMd5EpgHash = calculatedAvHash;
                }
                contentsByHash.put(storedMd5EpgHash, channel);
            }
        }
        contentsByTitle = new TreeMap<String, AvContent>();
        if (!dbChannels.isEmpty()) {
            for (AvContent channel : dbChannels) {
                // Later stored channels with a duplicate title overwrite earlier ones.
                contentsByTitle.put(channel.getTitle(), channel);
            }
        }

        // add data to channelsmap
        String streamLinkAr = "", filteredName = "";
        // Keyed by video URL, so entries with the same URL collapse to the last one, and the
        // output follows URL string order, not playlist order.
        TreeMap<String, ChannelInfo> channelsMap = new TreeMap<String, ChannelInfo>();
        // Running number for accepted entries, starting at 1; it also feeds the processed count in
        // the progress text.
        int sch = 1; // start channel
        for (int avi = 0; avi < chList.size(); avi++) {
            String channelName = chList.get(avi).getTitle();
            String logo = chList.get(avi).getLogo();
            String link = chList.get(avi).getContentLink();
            String avgroup = chList.get(avi).getGroup();
            String number = chList.get(avi).getNumber();
            // An empty group becomes "xUNGROUPEDx", which findGenres then leaves out of group
            // matching.
            if (avgroup.trim().equals("")) {
                // DEFAULT PORTAL GROUP NAME
                avgroup = "xUNGROUPEDx";
            }

            // With no EPG id, the XML channels are scanned for a display name equal to the channel
            // name ignoring case; the scan does not stop, so the last match wins.
            int epgChId = chList.get(avi).getId();
            if (epgChId == 0 && epgXmlIndex != null) {
                // no epg id: match the xml channel by display name
                epgXmlIndex.selected = null;// clear
                ArrayList<XMLChannel> xmlChannelsList = epgXmlIndex.channels;

                if (xmlChannelsList != null) { // object could be nullable
                    for (int xcci = 0; xcci < xmlChannelsList.size(); xcci++) {
                        if (xmlChannelsList.get(xcci).getDisplayName().equalsIgnoreCase(channelName)) { // case-insensitive match
                            xmlChannelsList.get(xcci).getDisplayName();
                            epgXmlIndex.selected = xmlChannelsList.get(xcci);
                        }
                    }
                } else {
                    epgXmlIndex.selected = null;
                }

                if (epgXmlIndex.selected != null) {
                    // A matched XML channel supplies the EPG id hash and, if the entry has no
                    // logo, its icon.
                    epgChId = epgXmlIndex.selected.getHashCode();
                    // additional, get logo url
                    if (TextUtils.isEmpty(logo) && !TextUtils.isEmpty(epgXmlIndex.selected.getIcon())) {
                        logo = epgXmlIndex.selected.getIcon();
                    }
                }
            }

            // A channel that has an EPG id but still no logo looks up the XML channel by that hash
            // for an icon.
            if (TextUtils.isEmpty(logo) && epgChId != 0 && epgXmlIndex != null) { // if still no icon while having epg id
                epgXmlIndex.selectByHashCode(epgChId);
                if (epgXmlIndex.selected != null && !TextUtils.isEmpty(epgXmlIndex.selected.getIcon())) { // get logo url
                    logo = epgXmlIndex.selected.getIcon();
                }
            }

            ChannelInfo channel;
            // With "channel_logo" on, the logo becomes the channel logo; with it off, channelLogo
            // is null and the logo is passed as defaultLogo, so it only reaches the provider data,
            // e.g. logo "L" gives channel_logo "L" and no channelLogo.
            if (((AppPrefs) prefs).preferences.getBoolean("channel_logo", true)) {
                channel = buildChannel(context, channelName, Integer.toString(avi + 1), epgChId, logo, link, avgroup, findGenres(context, channelName, avgroup), null);
                }
            else {
                    if (logo == null || TextUtils.isEmpty(logo)) {
                        channel = ChannelImporter.buildChannel(context, channelName, Integer.toString(avi + 1), epgChId, null, link,avgroup, findGenres(context, channelName, avgroup), null);
                    } else {
                        channel = ChannelImporter.buildChannel(context, channelName, Integer.toString(avi + 1), epgChId, null, link, avgroup, findGenres(context, channelName, avgroup), logo);
                    }
                }

            // In the filter below, && binds tighter than ||: besides separator names, an entry is
            // dropped only when its URL lacks "/live/" and contains "/series/" or "/movie/";
            // ".../movie/5.mp4" is dropped, while ".../live/u/p/5.ts" and encoded portal links are
            // kept.
            String trimmedName = channel.getDisplayName().trim();

            // skip separator entries and series or movie entries that are not live
            if (!(trimmedName.startsWith("####")
            || trimmedName.startsWith("----")
            || trimmedName.startsWith("====")
            || (channel.getInternalProviderData() == null || !channel.getInternalProviderData().getVideoUrl().contains("/live/"))
            && (channel.getInternalProviderData() == null || channel.getInternalProviderData().getVideoUrl().contains("/series/")
                    || channel.getInternalProviderData().getVideoUrl().contains("/movie/"))
            )) {
                // The display number is the running count or the source's own number, then
                // optionally "order.number", e.g. service order 2 and number "15" give "2.15".
                filteredName = Integer.toString(sch); // set entry consecutive number
                if (!TextUtils.isEmpty(number)) {
                    // set channel number if exists
                    filteredName = number;
                }

                if (service.useChannelPrefix()) {
                    // add prefix to channel number
                    filteredName = service.getServiceOrderNo() + "." + filteredName;
                }

                // Every channel of this run gets the service's hash as its playlist id.
                long plId = service.getHashCode();

                streamLinkAr = "";
                try {
                    streamLinkAr = channel.getInternalProviderData().getVideoUrl();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The URL is encoded the same way buildChannel encodes it, so the hash below
                // matches the key that stored channels were indexed with.
                if (!streamLinkAr.startsWith("http://localhost/ch/XCMDX")) {
                    try {
                        streamLinkAr = TunerUtils.encodeUrl(streamLinkAr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A stored number replaces the computed one when the stored channel is a favorite,
                // or when it has a non-empty number that differs from its non-empty original
                // number; e.g. stored "7" with original "12" gives "7".
                if (contentsByHash.size() > 0) {
                    Integer conHash = (streamLinkAr + channel.getDisplayName()).hashCode();
                    if (streamLinkAr != null && contentsByHash.get(conHash) != null) {
                        String isFavor = contentsByHash.get(conHash).isFavorite();
                        if (contentsByHash.get(conHash).getNumber() != null && isFavor.equals("yes")) {
                            filteredName = contentsByHash.get(conHash).getNumber();
                        } else if (contentsByHash.get(conHash).getNumber() != null
                                && contentsByHash.get(conHash).getOrigNumber() != null
                                && !TextUtils.isEmpty(contentsByHash.get(conHash).getOrigNumber())
                                && !TextUtils.isEmpty(contentsByHash.get(conHash).getNumber())
                                && !contentsByHash.get(conHash).getNumber().equals(contentsByHash.get(conHash).getOrigNumber())) {
                            filteredName = contentsByHash.get(conHash).getNumber();
                        }
                    } else {
                        // The title fallback runs only on a hash miss, and only while the hash map
                        // has entries.
                        if (channel.getDisplayName() != null && contentsByTitle.get(channel.getDisplayName()) != null) {
                            String isFavor = contentsByTitle.get(channel.getDisplayName()).isFavorite();
                            if (contentsByTitle.get(channel.getDisplayName()).getNumber() != null && isFavor.equals("yes")) {
                                filteredName = contentsByTitle.get(channel.getDisplayName()).getNumber();
                            } else if (contentsByTitle.get(channel.getDisplayName()).getNumber() != null
                                    && contentsByTitle.get(channel.getDisplayName()).getOrigNumber() != null
                                    && !TextUtils.isEmpty(contentsByTitle.get(channel.getDisplayName()).getOrigNumber())
                                    && !TextUtils.isEmpty(contentsByTitle.get(channel.getDisplayName()).getNumber())
                                    && !contentsByTitle.get(channel.getDisplayName()).getNumber().equals(contentsByTitle.get(channel.getDisplayName()).getOrigNumber())) {
                                filteredName = contentsByTitle.get(channel.getDisplayName()).getNumber();
                            }
                        }
                    }
                }

                ChannelInfo pChannel = new ChannelInfo();

                // The channel is copied so that display number, playlist id and service type are
                // set on a new object.
                ChannelInfo.copy(pChannel, channel);

                pChannel.displayNumber = filteredName;

                pChannel.playlistId = (long) plId;

                ChannelInfo copy = new ChannelInfo();
                ChannelInfo.copy(copy, pChannel);

                if (copy.originalNetworkId == -1) {
                    throw new IllegalArgumentException(
                            "This channel must have a valid original network id");
                }
                try {
                    // Service type is copied only when positive.
                    if (service.getServiceType() > 0)
                        copy.serviceType = service.getServiceType();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Channels without a video URL are not returned, although the running number has
                // already counted them.
                if (copy.getInternalProviderData().getVideoUrl() != null && !TextUtils.isEmpty(copy.getInternalProviderData().getVideoUrl())) {
                    channelsMap.put(copy.getInternalProviderData().getVideoUrl(), copy);
                }

                sch++;// raise current start channel by 1
            }

            // Progress is written on entries 0, 1000, 2000 and so on, and on the last entry; the
            // text shows entries processed, entries accepted and the total.
            if (progressListener != null) {

                if (avi % 1000 == 0 || avi + 1 == chList.size()) {
                    ProgressListener pl = progressListener;
                    int count = avi + 1;
                    int totalC = chList.size();
                    int totalCdone = sch - 1;

                    BaseChannelSetupFragment scc = (BaseChannelSetupFragment) pl; // get current progress bar
                    try {
                        // Action id 193 is looked up in the fragment; a position of 0 or a missing
                        // action is not updated, and any error is ignored so importing goes on.
                        int index = scc.findActionPositionById(193L);

                        if (index > 0) {
                            GuidedAction progressBar = scc.getActions().get(index);
                            progressBar.setTitle(scc.getString(R.string.tif_channel_setup_processing_ch));
                            progressBar.setDescription(scc.getString(R.string.tif_channel_setup_process_channels, count, totalCdone, totalC));
                            // The action change is shown by posting EpgRefreshTask to the
                            // activity's UI thread.
                            scc.getActivity().runOnUiThread(new EpgRefreshTask(scc, index));
                        }
                    } catch (Exception e) {
                    }
                }

            }
        }
        // Returns the deduplicated channels in URL order.
        return new ArrayList<ChannelInfo>(channelsMap.values());
    }

    /**
     * Rounds the current local time down to the last half hour, e.g. 10:47:23.500 becomes
     * 10:30:00.000, and returns it in epoch milliseconds.
     */
    public static long currentHalfHourMillis() {
        long songTimeInM = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(songTimeInM);
        int min = c.get(Calendar.MINUTE);
        int over = min % 30;
        if (over != 0) min = min - over;
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * get genres from tvconfig arrays
     */
    public static String[] findGenres(Context context, String genre, String tvGenre) {
        // The arrays are read in this fixed order, and the array at index i maps to
        // TvConfig.genres[i], so both lists must stay aligned.
        ArrayList<String[]> gsResources = new ArrayList<>();
        gsResources.add(context.getResources().getStringArray(R.array.animal_wildlife_channels));
        gsResources.add(context.getResources().getStringArray(R.array.arts_channels));
        gsResources.add(context.getResources().getStringArray(R.array.comedy_channels));
        gsResources.add(context.getResources().getStringArray(R.array.drama_channels));
        gsResources.add(context.getResources().getStringArray(R.array.education_channels));
        gsResources.add(context.getResources().getStringArray(R.array.entertainment_channels));
        gsResources.add(context.getResources().getStringArray(R.array.family_kids_channels));
        gsResources.add(context.getResources().getStringArray(R.array.gaming_channels));
        gsResources.add(context.getResources().getStringArray(R.array.lifestyle_channels));
        gsResources.add(context.getResources().getStringArray(R.array.movies_channels));
        gsResources.add(context.getResources().getStringArray(R.array.music_channels));
        gsResources.add(context.getResources().getStringArray(R.array.news_channels));
        gsResources.add(context.getResources().getStringArray(R.array.premier_channels));
        gsResources.add(context.getResources().getStringArray(R.array.shopping_channels));
        gsResources.add(context.getResources().getStringArray(R.array.sports_channels));
        gsResources.add(context.getResources().getStringArray(R.array.tech_science_channels));
        gsResources.add(context.getResources().getStringArray(R.array.travel_channels));

        ArrayList<String> genres = new ArrayList<>();
        Set<String> sgenres = new HashSet<>();
        // For each array, the channel name matches when it contains a keyword (case-sensitive),
        // and the group matches when it contains one ignoring case; each match adds at most one
        // genre per array and check.
        for (int i = 0; i < gsResources.size(); i++) {
            String[] gsGroup = gsResources.get(i);
            for (String str : gsGroup) {
                if (genre.contains(str)) {
                    genres.add(TvConfig.genres[i]);
                    break;
                }
            }
            // Empty groups, "xUNGROUPEDx" and "Local" are not matched.
            if (!TextUtils.isEmpty(tvGenre) && !tvGenre.equals("xUNGROUPEDx") && !tvGenre.equals("Local")) {
                for (String str : gsGroup) {
                    if (tvGenre.toUpperCase().contains(str.toUpperCase())) {
                        genres.add(TvConfig.genres[i]);
                        break;
                    }
                }
            }
            // The set removes duplicates, so the returned order is the set's iteration order, not
            // the array order.
            sgenres.addAll(genres);
            genres.clear();
            genres.addAll(sgenres);
        }
        return genres.toArray(new String[genres.size()]);
    }

    /**
     * Rebuilds a channel from its stored provider data: a non-null number replaces the display
     * number, a non-null channelEpgId replaces the stored EPG id, and non-empty genres replace the
     * stored ones.
     */
    public static ChannelInfo rebuildChannel(Context context, ChannelInfo channelO, String channelEpgId, String number, String[] genres) {// for rebuilding to refresh channel details
        String link = null;
        String title;
        int epgId = 0;
        String avgroup, logo = null;

        String channelNumber =  channelO.displayNumber;
        if (number != null) {
            channelNumber = number;
        }
        title = channelO.getDisplayName();
        avgroup = channelO.group;
        // If an exception occurs before genres are read, buildChannel receives this array of 18
        // null entries.
        String[] channelGenres = new String[18];

        try {

            // Values are read in order: link, EPG id, logo, genres; an exception stops the rest,
            // so a non-numeric channelEpgId leaves epgId at 0 and skips logo and genres.
            link = channelO.getInternalProviderData().getVideoUrl();

            if (channelEpgId != null) {
                epgId = Integer.parseInt(channelEpgId);
            } else {
                epgId = channelO.getInternalProviderData() == null || channelO.getInternalProviderData().get("epg_id") == null ? 0 : Integer.parseInt(channelO.getInternalProviderData().get("epg_id").toString());
            }

            // The logo comes from the provider data, not from channelLogo, so a logo that was only
            // passed as defaultLogo is kept too.
            logo = channelO.getInternalProviderData() != null && channelO.getInternalProviderData().get("channel_logo") != null ? channelO.getInternalProviderData().get("channel_logo").toString() : null;

            // keep stored genres if no new genres are given
            channelGenres = genres == null || genres.length <= 0
                    ? channelO.getInternalProviderData() != null && channelO.getInternalProviderData().get("channel_genres") != null ?
                        parseStringArray((String) channelO.getInternalProviderData().get("channel_genres")) : new String[0]
                    : genres;
        } catch (ChannelModelData.MissingParamException e) { // missing key in the channel data
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Playlist id and favorite are saved here because buildChannel sets no playlist id and
        // only restores favorite from the static maps.
        long pLId = channelO.playlistId;
        long favorite = channelO.favorite;

        boolean useLogoAsChThumb = true;// use ch logo as thumb
        try {
            // The same "channel_logo" preference as in loadChannels decides whether the logo is
            // passed as channel logo or only as defaultLogo; if reading it fails, the logo is used
            // as channel logo.
            useLogoAsChThumb = SettingsPrefs.getPreferences(context).getBoolean("channel_logo", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ChannelInfo templateChannel;
        if (useLogoAsChThumb) { // use ch logo as thumb
            templateChannel = ChannelImporter.buildChannel(context, title,
                    channelNumber, epgId, logo,
                    link, avgroup, channelGenres, null);
        } else { // pass the logo as default logo
            if (logo == null || TextUtils.isEmpty(logo)) {
                templateChannel = ChannelImporter.buildChannel(context, title,
                        channelNumber, epgId, null,
                        link, avgroup, channelGenres, null);
            } else {
                templateChannel = ChannelImporter.buildChannel(context, title,
                        channelNumber, epgId, null,
                        link, avgroup, channelGenres, logo);
            }
        }

        ChannelInfo upChannel = new ChannelInfo();
        ChannelInfo.copy(upChannel, templateChannel);

        // Restores the playlist id that buildChannel does not set.
        upChannel.playlistId = pLId;
        // the rebuilt channel stays the same provider row (saving it updates that row), with the
        // row's own package, input, type and visibility
        upChannel.id = channelO.id;
        upChannel.packageName = channelO.packageName;
        upChannel.inputId = channelO.inputId;
        upChannel.type = channelO.type;
        upChannel.browsable = channelO.browsable;

        // The original favorite flag overrides any value restored from the maps.
        upChannel.favorite = favorite;

        ChannelInfo copy = new ChannelInfo();
        ChannelInfo.copy(copy, upChannel);

        if (copy.originalNetworkId == -1) {
            throw new IllegalArgumentException(
                    "This channel must have a valid original network id");
        }
        return copy;
    }

    /**
     * Parses a JSON array text into trimmed strings; malformed text is logged and null is
     * returned, while "[]" gives an empty array.
     */
    public static String[] parseStringArray(String savedString) {
        String[] genres = null;
        try {
            JSONArray j = new JSONArray(savedString);
            genres = new String[j.length()];
            for (int i = 0; i < j.length(); i++) {
                genres[i] = j.getString(i).trim();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return genres;
    }

    /**
     * Converts a resource id to an {@code android.resource} {@link Uri}.
     */
    public static Uri toResourceUri(int resId, Context context) {
        Resources resources = context.getResources();
        return new Uri.Builder()
                .scheme(URI_SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(resId))
                .appendPath(resources.getResourceTypeName(resId))
                .appendPath(resources.getResourceEntryName(resId))
                .build();
    }

}
