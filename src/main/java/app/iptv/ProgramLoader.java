/*
 * fetchRecordings pages through LiveTvApi.getRecordings into the static recordings list.
 * buildPrograms then loads each recording's full item to get an HLS play URL and an image URL,
 * works out its start, end and duration, and appends a RecordingItem to the static programs list.
 * The constructor makes sure a single TunerChannelDataManager exists on the HttpClientFactory
 * instance, and registers a listener that removes itself once that manager finishes loading. Both
 * static lists are shared by all instances and are cleared at the start of each fetch or build.
 */
package app.iptv;

import android.content.Context;
import android.text.TextUtils;

import androidx.activity.z;

import app.tvinput.TunerChannelDataManager;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import network.HttpClientFactory;
import app.playlist.PrefsHelper;
import app.recording.RecordingSync;
import utils.DateConverter;
import support.ResultHolder;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;

import org.jellyfin.sdk.api.operations.ImageApi;
import org.jellyfin.sdk.api.operations.LiveTvApi;
import org.jellyfin.sdk.model.api.BaseItemDto;
import org.jellyfin.sdk.model.api.BaseItemDtoQueryResult;
import org.jellyfin.sdk.model.api.ImageType;
import org.jellyfin.sdk.model.api.ItemFields;

/**
 * Turns Jellyfin live TV recordings into RecordingSync.RecordingItem entries, matching each
 * one to a tuner channel by its channel name.
 */
public final class ProgramLoader {
    public final JellyfinClient api;
    /**
     * The shared manager kept on HttpClientFactory; buildPrograms reads its channelsByKey map.
     */
    public final TunerChannelDataManager guide;
    /**
     * Shared by all instances. fetchRecordings clears and refills it, and returns this same list.
     */
    public static final ArrayList recordings;
    /**
     * Shared by all instances; buildPrograms clears and refills it on every call and returns it
     * rather than a new one.
     */
    public static final ArrayList programs;
    /**
     * Parses to minute precision in the default time zone; any seconds in the text are ignored.
     */
    public static final SimpleDateFormat dateFormat;

    static {
        TimeUnit.HOURS.toMillis(2);
        recordings = new ArrayList();
        programs = new ArrayList();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        new HashMap();
    }

    /**
     * Creates the TunerChannelDataManager with the saved input id only when the factory has none
     * yet, so later loaders reuse the same one.
     */
    public ProgramLoader(Context context, JellyfinClient api) {
        new HashMap();
        new HashMap();
        this.api = api;
        HttpClientFactory instance = HttpClientFactory.getInstance();
        if (instance.channelDataManager == null) {
            String inputId = PrefsHelper.getInputId();
            instance.channelDataManager = new TunerChannelDataManager(context, inputId);
        }
        this.guide = instance.channelDataManager;
        if (!this.guide.loaded) {
            // Runs at most once: when loading finishes, it removes itself from the manager's
            // listener list.
            TunerChannelDataManager.OnLoadFinishedListener lambda = new TunerChannelDataManager.OnLoadFinishedListener() {
                @Override
                public final void onLoadFinished() {
                    TunerChannelDataManager manager = ProgramLoader.this.guide;
                    z.o(this);
                    manager.listeners.remove(this);
                }
            };
            z.o(lambda);
            this.guide.listeners.add(lambda);
        }
    }

    /**
     * If fetching or the loop throws, the entries added before the failure are returned. A
     * recording that yields no play URL is left out.
     */
    public final ArrayList buildPrograms() {
        ArrayList programs = ProgramLoader.programs;
        programs.clear();
        JellyfinClient api = this.api;
        try {
            ArrayList recordingItems = fetchRecordings();
            // With no recordings, the shared list is returned empty.
            if (recordingItems.size() <= 0) {
                return programs;
            }
            // Keyed by channel name, so the lookup needs the recording's channel name to match
            // exactly.
            ConcurrentSkipListMap<String, ChannelInfo> channelsByKey = this.guide.channelsByKey;
            Iterator it = recordingItems.iterator();
            while (it.hasNext()) {
                BaseItemDto dto = (BaseItemDto) it.next();
                String channelName = dto.getChannelName();
                long channelId = 0;
                // An empty channel name, or a name that is not in the map, leaves channelId at 0.
                if (!TextUtils.isEmpty(channelName)) {
                    ChannelInfo channelInfo = channelsByKey.get(dto.getChannelName());
                    if (channelInfo != null) {
                        channelId = channelInfo.id;
                    }
                }
                String imageUrl = null;
                String playUrl = null;
                try {
                    // If getItem or getHlsStreamUrl throws, playUrl stays null and the recording
                    // is skipped below.
                    BaseItemDto item = api.getItem(dto.getId());
                    item.getStatus();
                    playUrl = api.getHlsStreamUrl(item);
                    try {
                        // A missing or empty series image tag falls back to the item's own image.
                        // Otherwise a primary image URL for the series is built with that tag.
                        if (item.getSeriesPrimaryImageTag() == null || TextUtils.isEmpty(item.getSeriesPrimaryImageTag().toString())) {
                            imageUrl = api.getItemImageUrl2(item.getId());
                        } else {
                            UUID seriesId = item.getSeriesId();
                            String tag = item.getSeriesPrimaryImageTag();
                            ImageApi imageApi = new ImageApi(api.apiClient);
                            ImageType imageType = ImageType.PRIMARY;
                            imageUrl = imageApi.getItemImageUrl(seriesId, imageType, null, null, null, null, null, null, null, tag, null, null, null, null, null, null, null, null, true);
                            Objects.requireNonNull(imageUrl);
                            try {
                                Objects.toString(item.getSeriesId());
                                Objects.toString(item.getId());
                                item.getExternalUrls().size();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while building the image URL resets it to null, so the
                        // fallback below is used.
                        imageUrl = null;
                        e.printStackTrace();
                    }
                    // Fall back to the item's own image when no series image could be built
                    if (imageUrl == null) {
                        // If this call throws after playUrl was set, the recording is still added,
                        // with a null image.
                        imageUrl = api.getItemImageUrl2(item.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (playUrl == null) {
                    continue;
                }
                RecordingSync.RecordingItem jellyfinRecording = new RecordingSync.RecordingItem();
                // The id is the UUID's hashCode, so two recordings can end up with the same id.
                jellyfinRecording.id = dto.getId().hashCode();
                // Both dates default to their creation time, which stands in when parsing or
                // conversion throws.
                Date date = new Date();
                Date date2 = new Date();
                LocalDateTime startDate = dto.getStartDate();
                SimpleDateFormat dateFormat = ProgramLoader.dateFormat;
                Date parsedStart;
                try {
                    // Uses StartDate when it is present, otherwise PremiereDate. If both are null
                    // this throws and parsedStart becomes null.
                    parsedStart = dateFormat.parse(startDate != null ? dto.getStartDate().toString() : dto.getPremiereDate().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    parsedStart = null;
                }
                try {
                    // With a null parsedStart, format throws and date keeps its creation time.
                    dateFormat.format(parsedStart);
                    date = DateConverter.convert(parsedStart);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Date parsedEnd;
                try {
                    if (dto.getEndDate() != null) {
                        parsedEnd = dateFormat.parse(dto.getEndDate().toString());
                    } else {
                        // Run time ticks divided by 10000 give milliseconds
                        long ticks = dto.getRunTimeTicks();
                        long base = parsedStart != null ? parsedStart.getTime() : System.currentTimeMillis();
                        // For example, 18,000,000,000 ticks divide to 1,800,000 ms, which is 30
                        // minutes after the base. A null RunTimeTicks throws on unboxing, so
                        // parsedEnd becomes null.
                        parsedEnd = new Date(ticks / 10000 + base);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    parsedEnd = null;
                }
                try {
                    // If conversion throws, date2 keeps its creation time.
                    date2 = DateConverter.convert(parsedEnd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long startTime = 0;
                long endTime;
                // The end time is the converted EndDate when one exists. Without EndDate and
                // RunTimeTicks it is 0. Otherwise it is the converted start plus ticks / 10000,
                // not parsedEnd.
                try {
                    startTime = date.getTime();
                    if (dto.getEndDate() != null) {
                        endTime = date2.getTime();
                    } else if (dto.getRunTimeTicks() == null) {
                        endTime = 0;
                    } else {
                        long ticks = dto.getRunTimeTicks();
                        endTime = new Date(ticks / 10000 + date.getTime()).getTime();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    endTime = 0;
                }
                long duration;
                // Duration comes from RunTimeTicks when present, with zero or negative ticks
                // giving 0; 3,000,000,000 ticks give 300,000 ms, or 5 minutes. Without ticks it is
                // end minus start, and only when both are positive.
                if (dto.getRunTimeTicks() != null) {
                    long ticks = dto.getRunTimeTicks();
                    duration = ticks > 0 ? ticks / 10000 : 0L;
                } else {
                    duration = 0;
                    if (endTime > 0 && startTime > 0) {
                        duration = endTime - startTime;
                    }
                }
                jellyfinRecording.title = dto.getName();
                jellyfinRecording.description = dto.getOverview();
                jellyfinRecording.shortDescription = dto.getOverview();
                jellyfinRecording.startTimeMillis = startTime;
                jellyfinRecording.endTimeMillis = endTime;
                jellyfinRecording.durationMillis = duration;
                // inputId and channelId are the same fixed string for every entry, whatever
                // channel was looked up above.
                jellyfinRecording.inputId = "JellyFin";
                jellyfinRecording.channelId = "JellyFin";
                // Poster and image use the same URL, which can be null.
                jellyfinRecording.posterUri = imageUrl;
                jellyfinRecording.playUri = playUrl;
                jellyfinRecording.imageUri = imageUrl;
                // The provider data carries only service_id, serialised with the platform default
                // charset.
                ChannelModelData channelProviderData = new ChannelModelData();
                try {
                    channelProviderData.put(1007, "service_id");
                } catch (ChannelModelData.MissingParamException unused) {
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                jellyfinRecording.internalProviderData = channelProviderData.toString().getBytes();
                programs.add(jellyfinRecording);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return programs;
    }

    /**
     * Exceptions are not caught here; they propagate to the caller, and buildPrograms catches
     * them.
     */
    public final ArrayList fetchRecordings() {
        ArrayList recordingList = recordings;
        recordingList.clear();
        new ArrayList();
        List dtoQueryResult;
        int startIndex = 0;
        // Requests pages of 100 starting at index 0 and stops at the first page with fewer than
        // 100 items. For 230 recordings that is three requests, returning 100, 100 and 30.
        do {
            JellyfinClient apiClient = api;
            ArrayList fields = new ArrayList();
            ItemFields additionalItemFields = ItemFields.GENRES;
            fields.add(additionalItemFields);
            ItemFields additionalItemFields2 = ItemFields.TAGS;
            fields.add(additionalItemFields2);
            ItemFields additionalItemFields3 = ItemFields.PATH;
            fields.add(additionalItemFields3);
            ItemFields additionalItemFields4 = ItemFields.OVERVIEW;
            fields.add(additionalItemFields4);
            ItemFields itemFields2 = ItemFields.AIR_TIME;
            fields.add(itemFields2);
            ItemFields itemFields3 = ItemFields.DATE_CREATED;
            fields.add(itemFields3);
            ItemFields itemFields4 = ItemFields.PRIMARY_IMAGE_ASPECT_RATIO;
            fields.add(itemFields4);
            ItemFields itemFields5 = ItemFields.CHANNEL_INFO;
            fields.add(itemFields5);
            ItemFields itemFields6 = ItemFields.SEASON_USER_DATA;
            fields.add(itemFields6);

            // getRecordings delivers its result into this holder, and the page is read from it
            // right after the call.
            ResultHolder resultHolder = new ResultHolder<>();
            LiveTvApi liveTvApi = new LiveTvApi(apiClient.apiClient);
            UUID userId = apiClient.apiClient.getUserId();
            // Throws if the client has no user id, which ends the fetch.
            Objects.requireNonNull(userId);
            liveTvApi.getRecordings(null, userId, Integer.valueOf(startIndex), 100, null, null, null, true, null, null, fields, null, null, null, null, null, null, null, null, resultHolder);
            List<BaseItemDto> items2 = ((BaseItemDtoQueryResult) resultHolder.get()).getItems();
            // A null item list throws and ends the fetch, keeping the pages already added to
            // recordings.
            Objects.requireNonNull(items2);
            dtoQueryResult = items2;
            recordingList.addAll(dtoQueryResult);
            startIndex += 100;
        } while (dtoQueryResult.size() >= 100);
        return recordingList;
    }
}
