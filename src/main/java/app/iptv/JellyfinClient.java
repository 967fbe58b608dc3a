/*
 * Wraps the Jellyfin SDK for a live TV client. The constructor builds one ApiClient for the given
 * server, and login or loginForResult stores the access token and user id on it. Every later
 * request reuses that client: most methods create an SDK API object, pass a ResultHolder into the
 * call and then take the value from its getResult. Many requests also send apiClient's user id, so
 * they depend on a login having run first. A separate cache keeps a JSON channel lineup per
 * server: downloadMaster writes it in the background, readMaster reads it back, and buildM3u turns
 * it into M3U playlist text.
 */
package app.iptv;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.solrorio.tuner.model.TunerModels;
import com.solrorio.tuner.util.CacheManager;
import com.solrorio.tuner.util.CacheWriteTask;
import com.solrorio.tv.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;

import network.HttpClientFactory;

import org.jellyfin.sdk.Jellyfin;
import org.jellyfin.sdk.JellyfinOptions;
import org.jellyfin.sdk.api.client.ApiClient;
import org.jellyfin.sdk.api.client.exception.InvalidContentException;
import org.jellyfin.sdk.api.client.exception.InvalidStatusException;
import org.jellyfin.sdk.api.client.exception.SecureConnectionException;
import org.jellyfin.sdk.api.client.exception.TimeoutException;
import org.jellyfin.sdk.api.operations.DynamicHlsApi;
import org.jellyfin.sdk.api.operations.ImageApi;
import org.jellyfin.sdk.api.operations.ItemsApi;
import org.jellyfin.sdk.api.operations.LiveTvApi;
import org.jellyfin.sdk.api.operations.MediaInfoApi;
import org.jellyfin.sdk.api.operations.UserApi;
import org.jellyfin.sdk.api.operations.UserLibraryApi;
import org.jellyfin.sdk.model.ClientInfo;
import org.jellyfin.sdk.model.DeviceInfo;
import org.jellyfin.sdk.model.api.AuthenticateUserByName;
import org.jellyfin.sdk.model.api.AuthenticationResult;
import org.jellyfin.sdk.model.api.BaseItemDto;
import org.jellyfin.sdk.model.api.BaseItemDtoQueryResult;
import org.jellyfin.sdk.model.api.CodecProfile;
import org.jellyfin.sdk.model.api.CodecType;
import org.jellyfin.sdk.model.api.ContainerProfile;
import org.jellyfin.sdk.model.api.DeviceProfile;
import org.jellyfin.sdk.model.api.DirectPlayProfile;
import org.jellyfin.sdk.model.api.DlnaProfileType;
import org.jellyfin.sdk.model.api.GetProgramsDto;
import org.jellyfin.sdk.model.api.ImageType;
import org.jellyfin.sdk.model.api.ItemFields;
import org.jellyfin.sdk.model.api.MediaStreamType;
import org.jellyfin.sdk.model.api.PlaybackInfoDto;
import org.jellyfin.sdk.model.api.PlaybackInfoResponse;
import org.jellyfin.sdk.model.api.ProfileCondition;
import org.jellyfin.sdk.model.api.ProfileConditionType;
import org.jellyfin.sdk.model.api.ProfileConditionValue;
import org.jellyfin.sdk.model.api.RecordingStatus;
import org.jellyfin.sdk.model.api.ResponseProfile;
import org.jellyfin.sdk.model.api.SeriesTimerInfoDto;
import org.jellyfin.sdk.model.api.SeriesTimerInfoDtoQueryResult;
import org.jellyfin.sdk.model.api.SortOrder;
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod;
import org.jellyfin.sdk.model.api.SubtitleProfile;
import org.jellyfin.sdk.model.api.TimerInfoDto;
import org.jellyfin.sdk.model.api.TimerInfoDtoQueryResult;
import org.jellyfin.sdk.model.api.TranscodingProfile;
import org.jellyfin.sdk.model.api.UserDto;
import org.jellyfin.sdk.model.api.XmlAttribute;

import support.ProfileFactory;
import support.CodecSupport;
import support.ResultHolder;
import app.keys.GenreParser;

public final class JellyfinClient
{
    public final Context context;
    /**
     * Created once in the constructor for the given server. login and loginForResult set its token
     * and user id, and every request in this class goes through it.
     */
    public final ApiClient apiClient;
    /**
     * Prefix of the cache key for the lineup JSON, so each server keeps its own cached master.
     */
    public String serverUrl = "";
    /**
     * Empty until login or loginForResult stores the token returned by the server; the same value
     * is also set on apiClient.
     */
    public String accessToken = "";
    /**
     * String form of the authenticated user's UUID; login parses it back into the UUID it sets on
     * apiClient.
     */
    public String userId = "";

    /**
     * Shared cache store from CacheManager.getInstance, used by readMaster and downloadMaster.
     */
    public final CacheManager storage = CacheManager.getInstance();
    /**
     * Directory for the lineup cache under the app files dir. It is null until readMaster or
     * downloadMaster assigns it, and both assign the same path.
     */
    public String cachePath;

    /**
     * Identifies this app and device to the server. The client info carries the app name and the
     * version reported by HttpClientFactory, and the device info carries the model and the
     * ANDROID_ID setting. HttpClientFactory.init runs before getClientVersion is asked. This class
     * sets no access token here; login or loginForResult does that later.
     */
    public JellyfinClient(Context p_Context, String serverUrl)
    {
        String deviceName = android.os.Build.MODEL; // Device model
        String deviceId = Settings.Secure.getString(p_Context.getContentResolver(), Settings.Secure.ANDROID_ID); // Unique device ID
        String appName = p_Context.getString(R.string.app_name);
        HttpClientFactory.init();
        String appVersion = HttpClientFactory.getClientVersion(p_Context);
        ClientInfo clientInfo = new ClientInfo(appName, appVersion);
        DeviceInfo deviceInfo = new DeviceInfo(deviceId, deviceName);

        // The builder brings the SDK's default API client and socket factories and the minimum
        // supported server version.
        JellyfinOptions.Builder options = new JellyfinOptions.Builder();
        options.setClientInfo(clientInfo);
        options.setDeviceInfo(deviceInfo);
        Jellyfin sdk = new Jellyfin(options.build());

        this.context = p_Context;
        this.serverUrl = serverUrl;

        // Create the API client
        apiClient = sdk.createApi(serverUrl);

        long connectTimeout = apiClient.getHttpClientOptions().getConnectTimeout();
        long requestTimeout = apiClient.getHttpClientOptions().getRequestTimeout();
        long socketTimeout = apiClient.getHttpClientOptions().getSocketTimeout();
    }

    /**
     * Reads the cached lineup JSON stored under serverUrl + "_JFMASTER" in the tempdata/jellyfin
     * folder. Any exception from the read is printed and swallowed, so in that case callers get
     * the empty string it starts with rather than an error.
     */
    public final String readMaster()
    {
        var tempPath = this.context.getFilesDir().getAbsolutePath() + "/tempdata/jellyfin/";
        cachePath = tempPath;

        String jsonMaster = "";

        try
        {
            jsonMaster = storage.readCacheString(cachePath, this.serverUrl + "_JFMASTER", false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return jsonMaster;
    }
    /**
     * Stores jsonMaster under the same directory and key that readMaster uses. The write runs on a
     * new thread with CacheWriteTask, which is also handed p_Callback, and this method returns
     * without waiting. A readMaster call made right after may therefore not see the new text yet.
     */
    public final void downloadMaster(String jsonMaster, CacheManager.CacheCallback p_Callback)
    {
        var tempPath = this.context.getFilesDir().getAbsolutePath() + "/tempdata/jellyfin/";
        cachePath = tempPath;
        try
        {
            new Thread(new CacheWriteTask(storage, cachePath, jsonMaster, 109500, this.serverUrl + "_JFMASTER", p_Callback)).start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns the cached lineup JSON into M3U text: a "#EXTM3U" header, then one #EXTINF line and
     * one URL line for each lineup with a non-empty URL. It returns null when the JSON fails to
     * parse, yields no lineups, or has no lineup with a URL.
     */
    public final String buildM3u()
    {
        var jsonMaster = readMaster();
        List<TunerModels.JellyfinLineup> lineups = null;
        try
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeSpecialFloatingPointValues();
            gsonBuilder.serializeNulls();
            Gson gson = gsonBuilder.create();
            // LineupListType supplies the generic List type for Gson. A parse exception is printed
            // and leaves lineups null, which leads to a null result below.
            lineups = gson.fromJson(jsonMaster, new LineupListType().getType());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String m3u = null;

        if (lineups != null && lineups.size() > 0)
        {
            m3u = "#EXTM3U";
            for (int i = 0; i < lineups.size(); i++)
            {
                if (lineups.get(i) != null && !TextUtils.isEmpty(lineups.get(i).URL))
                {
                    // The fallback channel number is the 1-based list position, not a running
                    // count. For lineups [A, B without URL, C] with no ChannelNumber, A gets 1 and
                    // C gets 3.
                    var chno = "" + (i + 1);
                    if(!TextUtils.isEmpty(lineups.get(i).ChannelNumber))
                        chno = lineups.get(i).ChannelNumber;

                    // CATEGORY and TITLE both read ChannelName, so tvg-name and the display title
                    // after the comma are the same text after GenreParser.parse.
                    var CATEGORY = lineups.get(i).ChannelName;
                    var CATEGORYDO = lineups.get(i).EpgId;
                    var LOGO = lineups.get(i).ChannelLogo;
                    var GROUP = lineups.get(i).Group;
                    var TITLE = lineups.get(i).ChannelName;
                    var URL = lineups.get(i).URL;

                    // tvg-id is filled from EpgId. A null logo, group or id is written by
                    // String.format as the text null.
                    String extinfo = String.format("#EXTINF:-1 tvg-chno=\"%s\" tvg-id=\"%s\" tvg-name=\"%s\" tvg-logo=\"%s\" group-title=\"%s\",%s",
                        chno, CATEGORYDO, GenreParser.parse(CATEGORY), LOGO, GROUP, GenreParser.parse(TITLE));

                    // Each append trims the whole text so far and the new piece, so leading or
                    // trailing whitespace in the pieces is dropped before joining with a newline.
                    m3u = m3u.trim() + "\n" + extinfo.trim();
                    m3u = m3u.trim() + "\n" + URL.trim();
                }
            }

            // Only the header left means every lineup was skipped, which is reported as null, the
            // same as an empty list.
            if (m3u.trim().equals("#EXTM3U"))
                return null;
        }

        return m3u;
    }

    /**
     * Builds a DeviceProfile from fixed audio, photo, subtitle and codec rules plus the HEVC
     * decoders found on this device. The profile is wrapped in a PlaybackInfoDto with the client's
     * current user id and posted for the item uuid through MediaInfoApi. The transcoding and
     * container profile lists are sent empty, and the only direct play entries are the audio and
     * photo ones added here.
     */
    public final PlaybackInfoResponse getPlaybackInfo(UUID uuid)
    {
        ArrayList<TranscodingProfile> transcodingProfiles = new ArrayList<>();
        ArrayList<SubtitleProfile> subtitleProfiles = new ArrayList<>();
        ArrayList<ContainerProfile> containerProfiles = new ArrayList<>();
        ArrayList<DirectPlayProfile> directPlayProfiles = new ArrayList<>();
        ArrayList<CodecProfile> codecProfiles = new ArrayList<>();

        String audioContainers = TextUtils.join(",", Arrays.asList("aac", "mp3", "mpa", "wav", "wma", "mp2", "ogg", "oga",
            "webma", "ape", "opus"));
        directPlayProfiles.add(new DirectPlayProfile(audioContainers, null, null, DlnaProfileType.AUDIO));
        directPlayProfiles.add(new DirectPlayProfile("jpg,jpeg,png,gif", null, null, DlnaProfileType.PHOTO));

        ArrayList<ProfileCondition> h264Conditions = new ArrayList<>();
        h264Conditions.add(new ProfileCondition(ProfileConditionType.EQUALS_ANY, ProfileConditionValue.VIDEO_PROFILE,
            "high|main|baseline|constrained baseline", true));
        // When Build.MODEL equals "AFTM", the H.264 level cap is 41; on other devices it is 51.
        String maxH264Level = Build.MODEL.equals("AFTM") ? "41" : "51";
        h264Conditions.add(new ProfileCondition(ProfileConditionType.LESS_THAN_EQUAL, ProfileConditionValue.VIDEO_LEVEL, maxH264Level, true));
        CodecProfile h264Profile = new CodecProfile(CodecType.VIDEO, h264Conditions, null, "h264", null);

        // Limit H.264 reference frames depending on the video width
        ArrayList<ProfileCondition> refFramesConditions = new ArrayList<>();
        // Worked case: a 1920-pixel-wide H.264 stream meets both width conditions (1920 ≥ 1200 and
        // 1920 ≥ 1900), so both the 12 and the 4 reference frame caps apply. A 1280-wide stream
        // meets only the first condition and may use up to 12.
        refFramesConditions.add(new ProfileCondition(ProfileConditionType.LESS_THAN_EQUAL, ProfileConditionValue.REF_FRAMES, "12", true));
        ArrayList<ProfileCondition> refFramesApplyConditions = new ArrayList<>();
        refFramesApplyConditions.add(new ProfileCondition(ProfileConditionType.GREATER_THAN_EQUAL, ProfileConditionValue.WIDTH, "1200", true));
        CodecProfile refFramesProfile = new CodecProfile(CodecType.VIDEO, refFramesConditions, refFramesApplyConditions, "h264", null);

        ArrayList<ProfileCondition> wideRefFramesConditions = new ArrayList<>();
        wideRefFramesConditions.add(new ProfileCondition(ProfileConditionType.LESS_THAN_EQUAL, ProfileConditionValue.REF_FRAMES, "4", true));
        ArrayList<ProfileCondition> wideRefFramesApplyConditions = new ArrayList<>();
        wideRefFramesApplyConditions.add(new ProfileCondition(ProfileConditionType.GREATER_THAN_EQUAL, ProfileConditionValue.WIDTH, "1900", true));
        CodecProfile wideRefFramesProfile = new CodecProfile(CodecType.VIDEO, wideRefFramesConditions, wideRefFramesApplyConditions, "h264", null);

        ArrayList<ProfileCondition> audioChannelConditions = new ArrayList<>();
        audioChannelConditions.add(new ProfileCondition(ProfileConditionType.LESS_THAN_EQUAL, ProfileConditionValue.AUDIO_CHANNELS, "6", true));
        // Applies to audio inside video items and caps it at 6 channels. It is appended after the
        // HEVC profile below.
        CodecProfile audioChannelsProfile = new CodecProfile(CodecType.VIDEO_AUDIO, audioChannelConditions, null, null, null);

        // Final order in the list is the three H.264 profiles, then HEVC, then the audio channel
        // cap.
        codecProfiles.add(h264Profile);
        codecProfiles.add(refFramesProfile);
        codecProfiles.add(wideRefFramesProfile);

        ArrayList<ProfileCondition> hevcConditions = new ArrayList<>();

        // Look for any HEVC decoder
        boolean hevcSupported = false;
        // The first pass only decides whether any decoder lists the video/hevc MIME type. Encoders
        // are skipped, and the search stops at the first match.
        for (MediaCodecInfo codecInfo : CodecSupport.codecList.getCodecInfos())
        {
            if (codecInfo.isEncoder())
                continue;

            for (String supportedType : codecInfo.getSupportedTypes())
            {
                if (supportedType.equalsIgnoreCase("video/hevc"))
                {
                    hevcSupported = true;
                    break;
                }
            }

            if (hevcSupported)
                break;
        }

        if (hevcSupported)
        {
            // Look for a decoder with HEVC Main 10 at level 5 or higher
            boolean hevcMain10Supported = false;
            // The second pass scans a fresh regular codec list. getCapabilitiesForType throws
            // IllegalArgumentException for a decoder without the HEVC type; that exception is
            // caught per decoder, so the scan moves on to the next one.
            for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
            {
                if (codecInfo.isEncoder())
                    continue;

                try
                {
                    for (MediaCodecInfo.CodecProfileLevel profileLevel : codecInfo.getCapabilitiesForType("video/hevc").profileLevels)
                    {
                        if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10 && profileLevel.level >= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5)
                        {
                            hevcMain10Supported = true;
                            break;
                        }
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // Decoder does not handle HEVC
                }

                if (hevcMain10Supported)
                    break;
            }

            hevcConditions.clear();
            // With Main 10 support, the only condition rejects a profile equal to "none". Without
            // it, HEVC streams whose profile is "Main 10" fail the condition.
            hevcConditions.add(hevcMain10Supported
                ? new ProfileCondition(ProfileConditionType.NOT_EQUALS, ProfileConditionValue.VIDEO_PROFILE, "none", true)
                : new ProfileCondition(ProfileConditionType.NOT_EQUALS, ProfileConditionValue.VIDEO_PROFILE, "Main 10", true));
        }
        else
        {
            // No HEVC decoder was found, so the profile requires a width of at least 1900 and a
            // video profile equal to "none".
            hevcConditions.clear();
            hevcConditions.add(new ProfileCondition(ProfileConditionType.GREATER_THAN_EQUAL, ProfileConditionValue.WIDTH, "1900", true));
            hevcConditions.add(new ProfileCondition(ProfileConditionType.EQUALS, ProfileConditionValue.VIDEO_PROFILE, "none", true));
        }

        codecProfiles.add(new CodecProfile(CodecType.VIDEO, hevcConditions, null, "hevc", null));
        codecProfiles.add(audioChannelsProfile);

        // srt is listed twice, once as an external file and once embedded. ass, ssa, pgs and
        // pgssub get ENCODE delivery, and the remaining formats get EMBED.
        subtitleProfiles.add(ProfileFactory.subtitleProfile("srt", SubtitleDeliveryMethod.EXTERNAL));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("srt", SubtitleDeliveryMethod.EMBED));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("subrip", SubtitleDeliveryMethod.EMBED));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("ass", SubtitleDeliveryMethod.ENCODE));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("ssa", SubtitleDeliveryMethod.ENCODE));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("pgs", SubtitleDeliveryMethod.ENCODE));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("pgssub", SubtitleDeliveryMethod.ENCODE));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("dvdsub", SubtitleDeliveryMethod.EMBED));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("vtt", SubtitleDeliveryMethod.EMBED));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("sub", SubtitleDeliveryMethod.EMBED));
        subtitleProfiles.add(ProfileFactory.subtitleProfile("idx", SubtitleDeliveryMethod.EMBED));

        List<XmlAttribute> xmlAttributes = Collections.emptyList();
        List<ResponseProfile> responseProfiles = Collections.emptyList();

        // Posted under the name "Android-vlc" with the direct play, codec and subtitle lists built
        // above. The other positional values are the same on every call.
        DeviceProfile deviceProfile = new DeviceProfile("Android-vlc", null, null, null, null, null, null, null, null, null,
            null, true, true, true, "", null, null, null, null, null, null, 20000000, 100000000, null, null, null,
            null, 0, false, false, false, false, xmlAttributes, directPlayProfiles, transcodingProfiles, containerProfiles,
            codecProfiles, responseProfiles, subtitleProfiles);

        // Takes the user id from apiClient, so it reflects the last login made on this client.
        PlaybackInfoDto playbackInfoDto = new PlaybackInfoDto(apiClient.getUserId(), 1000000000, 0L, null, null,
            null, null, null,
            deviceProfile,
            true, true, false, null, null, false);

        var resultHolder = new ResultHolder<PlaybackInfoResponse>();
        MediaInfoApi mediaInfoApi = new MediaInfoApi(apiClient);
        // The response comes back through resultHolder and is returned as getResult gives it, with
        // no check.
        mediaInfoApi.getPostedPlaybackInfo(uuid, playbackInfoDto, resultHolder);

        var response = resultHolder.getResult();
        return response;
    }

    /**
     * Cancels the series timer with the given id through LiveTvApi and returns nothing to the
     * caller.
     */
    public final void cancelSeriesTimer2(String timerId) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        Unit response = null;

        ResultHolder<Unit> resultHolder = new ResultHolder();
        LiveTvApi liveTvApi = new LiveTvApi(apiClient);
        liveTvApi.cancelSeriesTimer(timerId, resultHolder);

        response = resultHolder.getResult();
    }

    /**
     * Same flow as cancelSeriesTimer2, but for a single timer id.
     */
    public final void cancelTimer2(String timerId) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        Unit response = null;

        ResultHolder<Unit> resultHolder = new ResultHolder();
        LiveTvApi liveTvApi = new LiveTvApi(apiClient);
        liveTvApi.cancelTimer(timerId, resultHolder);

        response = resultHolder.getResult();
    }

    /**
     * Sends a new series timer built by copying dto field by field, with these exceptions:
     * priority is fixed at 1, the padding and the any-channel and any-time flags come from the
     * arguments, and the remaining flags and the value 100 are the same on every call.
     */
    public final void createSeriesTimer2(SeriesTimerInfoDto dto, int prePadding, int postPadding, boolean recordAnyChannel, boolean recordAnyTime) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        var StartDate = dto.getStartDate();
        var EndDate = dto.getEndDate();
        var ChannelId = dto.getChannelId();
        var ProgramId = dto.getProgramId();

        var timerInfo = new SeriesTimerInfoDto(
            dto.getId(), dto.getType(), dto.getServerId(), dto.getExternalId(), dto.getChannelId(),
            dto.getExternalChannelId(), dto.getChannelName(), dto.getChannelPrimaryImageTag(), dto.getProgramId(),
            dto.getExternalProgramId(), dto.getName(), dto.getOverview(), dto.getStartDate(), dto.getEndDate(), dto.getServiceName(),
            1, prePadding, postPadding, recordAnyChannel, dto.getParentBackdropItemId(),
            dto.getParentBackdropImageTags(), recordAnyTime, dto.getKeepUntil(), true,
            true, false, 100, false, dto.getDays(), dto.getDayPattern(), dto.getImageTags(),
            dto.getParentBackdropItemId(), dto.getParentThumbImageTag(), dto.getParentBackdropItemId(),
            dto.getParentPrimaryImageTag());

        Unit response = null;

        ResultHolder<Unit> resultHolder = new ResultHolder();
        LiveTvApi liveTvApi = new LiveTvApi(apiClient);
        liveTvApi.createSeriesTimer(timerInfo, resultHolder);

        response = resultHolder.getResult();
    }

    /**
     * Creates a one-off timer from a SeriesTimerInfoDto. The shared fields are copied, dto's own
     * priority is kept, the padding and the two flags come from the arguments, and the status
     * starts as RecordingStatus.NEW.
     */
    public final void createTimer2(SeriesTimerInfoDto dto, int prePadding, int postPadding, boolean recordAnyChannel, boolean recordAnyTime) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        var StartDate = dto.getStartDate();
        var EndDate = dto.getEndDate();
        var ChannelId = dto.getChannelId();
        var ProgramId = dto.getProgramId();

        var timerInfo = new TimerInfoDto(dto.getId(), dto.getType(), dto.getServerId(),
            dto.getExternalId(), dto.getChannelId(), dto.getExternalChannelId(),
            dto.getChannelName(), dto.getChannelPrimaryImageTag(), dto.getProgramId(),
            dto.getExternalProgramId(), dto.getName(), dto.getOverview(),
            dto.getStartDate(), dto.getEndDate(), dto.getServiceName(), dto.getPriority(),
            prePadding, postPadding, recordAnyChannel, dto.getParentBackdropItemId(),
            dto.getParentBackdropImageTags(), recordAnyTime, dto.getKeepUntil(),
            RecordingStatus.NEW, null, null, null, null);

        Unit response = null;

        ResultHolder<Unit> resultHolder = new ResultHolder();
        LiveTvApi liveTvApi = new LiveTvApi(apiClient);
        liveTvApi.createTimer(timerInfo, resultHolder);

        response = resultHolder.getResult();
    }

    /**
     * Fetches one item for the user id currently set on apiClient and returns whatever the holder
     * yields.
     */
    public final BaseItemDto getItem(UUID rUUID)
    {
        BaseItemDto item;
        ResultHolder<BaseItemDto> resultHolder = new ResultHolder();
        UserLibraryApi libraryApi = new UserLibraryApi(apiClient);
        libraryApi.getItem(apiClient.getUserId(), rUUID, resultHolder);

        item = resultHolder.getResult();

        return item;
    }

    /**
     * Queries ItemsApi for the current user, placing 0, userViewsId and rUUID in their fixed
     * argument slots and true in the last two flag slots; every other filter is left null. If the
     * holder yields no result, the getItems call below throws NullPointerException.
     */
    public final List<BaseItemDto> getItems2(int userViewsId, UUID rUUID) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        BaseItemDtoQueryResult dtoQueryResult;
        ResultHolder<BaseItemDtoQueryResult> resultHolder = new ResultHolder<>();
        ItemsApi itemsApi = new ItemsApi(apiClient);
        itemsApi.getItems(
            apiClient.getUserId(),
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null,
            0,
            userViewsId,
            null, null, null,
            rUUID,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null,
            true,
            true,
            resultHolder
        );

        dtoQueryResult = resultHolder.getResult();

        return dtoQueryResult.getItems();
    }

    /**
     * Returns the live HLS URL string built by the SDK; no ResultHolder is involved. mediaSourceId
     * is overwritten on each pass, so with sources [A, B] the URL uses B. With no sources it stays
     * null, and only the item id identifies the stream.
     */
    public final String getHlsStreamUrl(BaseItemDto p_Item)
    {
        var ItemId = p_Item.getId();
        String mediaSourceId = null;

        if (p_Item.getMediaSources() != null && p_Item.getMediaSources().size() > 0)
        {
            for (var source : p_Item.getMediaSources())
            {
                mediaSourceId = source.getId();

                for (var stream : source.getMediaStreams())
                {
                    if (stream != null && stream.getType() == MediaStreamType.VIDEO)
                    {
                        var bitrate = stream.getBitRate();
                    }

                    if (stream != null && stream.getType() == MediaStreamType.AUDIO)
                    {
                        var bitrate = stream.getBitRate();
                    }
                }
            }
        }

        DynamicHlsApi apiHls = new DynamicHlsApi(apiClient);
        String url = apiHls.getLiveHlsStreamUrl(ItemId, null, null, null, null, null, null, null, null, null, mediaSourceId, null, null,
            null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, true);

        return url;
    }

    public final void getRecordingUrl(String recordingId)
    {
        var resultHolder = new ResultHolder<BaseItemDto>();

        LiveTvApi liveTv = new LiveTvApi(apiClient);
        var l = liveTv.getLiveRecordingFileUrl(recordingId, true);
    }

    /**
     * Lists live TV channels for the current user and asks for the genres, tags and path fields on
     * each item. liveType and 50 go into fixed argument slots.
     */
    public final List<BaseItemDto> getChannels(int liveType) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        var filters = new ArrayList<ItemFields>();
        filters.add(ItemFields.GENRES);
        filters.add(ItemFields.TAGS);
        filters.add(ItemFields.PATH);

        BaseItemDtoQueryResult dtoQueryResult;
        ResultHolder<BaseItemDtoQueryResult> resultHolder = new ResultHolder<>();
        LiveTvApi livetvApi = new LiveTvApi(apiClient);
        livetvApi.getLiveTvChannels(null, apiClient.getUserId(), liveType, null, null,
            null, null, null, 50, null,
            null, null, true, null,
            null, filters, null, null, null, null,
            null, resultHolder);

        dtoQueryResult = resultHolder.getResult();

        // A missing query result makes this line throw NullPointerException, as in getItems2.
        return dtoQueryResult.getItems();
    }

    /**
     * Fetches the programs of a single channel for the current user, requesting the genres, tags,
     * overview and custom rating fields.
     */
    public final List<BaseItemDto> getPrograms2(UUID channelId)
    {
        BaseItemDtoQueryResult dtoQueryResult;
        ResultHolder<BaseItemDtoQueryResult> resultHolder = new ResultHolder<>();

        ArrayList<ItemFields> filters = new ArrayList<>();
        filters.add(ItemFields.GENRES);
        filters.add(ItemFields.TAGS);
        filters.add(ItemFields.OVERVIEW);
        filters.add(ItemFields.CUSTOM_RATING);

        LiveTvApi livetvApi = new LiveTvApi(apiClient);
        livetvApi.getLiveTvPrograms(Collections.singleton(channelId), apiClient.getUserId(), null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            true, null, null, null, null, null, filters, null, resultHolder);

        dtoQueryResult = resultHolder.getResult();

        return dtoQueryResult.getItems();
    }

    /**
     * Builds the primary image URL for an item as a string, without going through a ResultHolder.
     */
    public final String getItemImageUrl2(UUID itemUUID)
    {
        var imgUrl = new ImageApi(apiClient).getItemImageUrl(itemUUID, ImageType.PRIMARY, null, null,
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, true);

        return imgUrl;
    }

    /**
     * Looks up one program by its string id for the current user.
     */
    public final BaseItemDto getProgram(String programDtoID) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        var programId = programDtoID;

        BaseItemDto program;
        ResultHolder<BaseItemDto> resultHolder = new ResultHolder<>();

        LiveTvApi liveTvApi = new LiveTvApi(apiClient);

        liveTvApi.getProgram(programId, apiClient.getUserId(), resultHolder);

        program = resultHolder.getResult();

        return program;
    }

    /**
     * Posts a GetProgramsDto covering all channelIds for the current user, sorted by StartDate in
     * ascending order. The other lists are empty and most filters are null, and the method returns
     * the items of the query result.
     */
    public final List<BaseItemDto> getProgramsForChannels(List<UUID> channelIds) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        ArrayList<String> sortByArrayList = new ArrayList<String>();
        sortByArrayList.add("StartDate");

        ArrayList<SortOrder> sortOrderArrayList = new ArrayList<SortOrder>();
        sortOrderArrayList.add(SortOrder.ASCENDING);

        List<String> fields = new ArrayList<String>();
        List<UUID> seriesTimerIds = new ArrayList<UUID>();
        List<UUID> genreIds = new ArrayList<UUID>();
        List<String> excludeProgramTypes = new ArrayList<String>();

        UUID zeroUUID = new UUID(0,0);

        GetProgramsDto programsDto = new GetProgramsDto

            (
                channelIds,
                apiClient.getUserId(),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                sortByArrayList,
                sortOrderArrayList,
                fields,
                seriesTimerIds,
                true,
                true,
                null,
                // enableImageTypes: all image types (an empty list; the SDK takes no null here)
                Collections.emptyList(),
                null,
                null,
                zeroUUID,
                // fields: the default set
                Collections.emptyList()
            );

        BaseItemDtoQueryResult results;
        ResultHolder<BaseItemDtoQueryResult> resultHolder = new ResultHolder();
        LiveTvApi liveTvApi = new LiveTvApi(apiClient);
        liveTvApi.getPrograms(programsDto, resultHolder);

        results = resultHolder.getResult();

        return results.getItems();
    }

    /**
     * Requests series timers sorted by StartDate in ascending order; the sort field and order are
     * passed to the SDK as plain values.
     */
    public final List<SeriesTimerInfoDto> getSeriesTimers2()
    {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("StartDate");
        ArrayList<SortOrder> sortOrderArrayList = new ArrayList<SortOrder>();
        sortOrderArrayList.add(SortOrder.ASCENDING);

        ResultHolder<SeriesTimerInfoDtoQueryResult> resultHolder = new ResultHolder();
        LiveTvApi api = new LiveTvApi(apiClient);
        api.getSeriesTimers("StartDate", SortOrder.ASCENDING, resultHolder);

        return resultHolder.getResult().getItems();
    }

    /**
     * Requests timers with the first two arguments null and the two flags set to false and true.
     */
    public final List<TimerInfoDto> getTimers2()
    {
        ResultHolder<TimerInfoDtoQueryResult> resultHolder = new ResultHolder();
        LiveTvApi api = new LiveTvApi(apiClient);
        api.getTimers(null, null, false, true, resultHolder);

        return resultHolder.getResult().getItems();
    }

    /**
     * Authenticates by name and password, then stores the token and user id on this object and on
     * apiClient, which the later requests read. A missing result or user throws
     * NullPointerException before apiClient is changed.
     */
    public final void login(String userName, String password)
    {
        AuthenticationResult authenticationResult;

        ResultHolder<AuthenticationResult> resultHolder = new ResultHolder<>();
        UserApi userApi = new UserApi(apiClient);

        userApi.authenticateUserByName(new AuthenticateUserByName(userName, password, ""), resultHolder);

        authenticationResult = resultHolder.getResult();

        accessToken = authenticationResult.getAccessToken();
        UserDto user = authenticationResult.getUser();
        // The user id goes from UUID to string here and back to UUID below, so the field and
        // apiClient hold the same id.
        userId = user.getId().toString();

        apiClient.setAccessToken(accessToken);
        apiClient.setUserId(UUID.fromString(userId));
    }

    /**
     * Same steps as login, but it also returns the authentication result so the caller can read
     * its other fields.
     */
    public final AuthenticationResult loginForResult(String userName, String password)
    {
        AuthenticationResult authenticationResult;

        ResultHolder<AuthenticationResult> resultHolder = new ResultHolder<>();
        UserApi userApi = new UserApi(apiClient);

        userApi.authenticateUserByName(new AuthenticateUserByName(userName, password, ""), resultHolder);

        authenticationResult = resultHolder.getResult();

        accessToken = authenticationResult.getAccessToken();
        UserDto user = authenticationResult.getUser();
        userId = user.getId().toString();

        apiClient.setAccessToken(accessToken);
        apiClient.setUserId(UUID.fromString(userId));

        return authenticationResult;
    }

    /**
     * Builds the same copied SeriesTimerInfoDto as createSeriesTimer2 and sends it as an update.
     * The path id is dto's id with hyphens removed (for example "12-ab" becomes "12ab"), while the
     * body keeps the original id. A null id throws NullPointerException before any request is
     * made.
     */
    public final void updateSeriesTimer2(SeriesTimerInfoDto dto, int prePadding, int postPadding, boolean recordAnyChannel, boolean recordAnyTime) throws InvalidContentException, InvalidStatusException, SecureConnectionException, TimeoutException
    {
        var StartDate = dto.getStartDate();
        var EndDate = dto.getEndDate();
        var ChannelId = dto.getChannelId();
        var ProgramId = dto.getProgramId();

        String timerId = dto.getId().replace("-", "");

        var timerInfo = new SeriesTimerInfoDto(dto.getId(), dto.getType(), dto.getServerId(), dto.getExternalId(), dto.getChannelId(),
            dto.getExternalChannelId(), dto.getChannelName(), dto.getChannelPrimaryImageTag(), dto.getProgramId(),
            dto.getExternalProgramId(), dto.getName(), dto.getOverview(), dto.getStartDate(), dto.getEndDate(), dto.getServiceName(),
            1, prePadding, postPadding, recordAnyChannel, dto.getParentBackdropItemId(),
            dto.getParentBackdropImageTags(), recordAnyTime, dto.getKeepUntil(), true,
            true, false, 100, false, dto.getDays(), dto.getDayPattern(),
            dto.getImageTags(), dto.getParentBackdropItemId(), dto.getParentThumbImageTag(), dto.getParentBackdropItemId(),
            dto.getParentPrimaryImageTag());

        Unit response = null;

        ResultHolder<Unit> resultHolder = new ResultHolder();
        LiveTvApi liveTvApi = new LiveTvApi(apiClient);
        liveTvApi.updateSeriesTimer(timerId, timerInfo, resultHolder);

        response = resultHolder.getResult();
    }
}
