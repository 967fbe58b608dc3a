/*
 * Converts Jellyfin live TV channel and program items into tuner ChannelInfo and ProgramInfo
 * records for an EPG import. The methods depend on one another's data: loadItems pages channels
 * into items, collectIds copies their ids into itemIds, loadProgramsByChannel fetches programs for
 * those ids and groups them by channel in programsByChannel, and buildGuide reads that map while
 * building one ChannelInfo per channel and one ProgramInfo per kept program. Progress is reported
 * through ChannelUpdateTask and EpgParser listeners. Programs that ended more than two hours ago
 * are dropped both when grouping and when building.
 */
package app.iptv;

import androidx.collection.ArrayMap;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.solrorio.tuner.util.AsyncResult;
import com.solrorio.tuner.util.EpgParser;
import com.google.common.collect.Lists;
import app.keys.GenreParser;
import utils.DateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jellyfin.sdk.model.api.BaseItemDto;

public final class ChannelProgramBuilder {
    /**
     * Channel items filled by loadItems and read by collectIds. Once this list is non-empty,
     * loadItems returns without fetching again.
     */
    public final ArrayList items;
    /**
     * Ids of the items, appended by collectIds and sent in batches by loadProgramsByChannel.
     * Nothing here clears it, so calling collectIds a second time repeats every id.
     */
    public final ArrayList itemIds;
    /**
     * Programs keyed by channel UUID, filled by loadProgramsByChannel and read by buildGuide. The
     * constructor replaces the map made by this initializer.
     */
    public HashMap<UUID, ArrayList<BaseItemDto>> programsByChannel = new HashMap<>();
    public final JellyfinClient api;
    /**
     * Two hours, or 7,200,000 ms. Programs whose end is earlier than the current time minus this
     * are skipped.
     */
    public static final long windowMillis = TimeUnit.HOURS.toMillis(2);
    /**
     * Parses LocalDateTime.toString() text to minute precision in the default time zone. parse
     * stops after the matched prefix, so text ending in "T18:30:45" gives 18:30 and the seconds
     * are dropped. Text without seconds, such as "T18:30", also matches.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    static {
        new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    /**
     * Returns null when hashMap is null. Otherwise it returns a newly constructed ImportResult
     * after building the channel and program lists, posting progress counts and notifying every
     * non-null listener.
     */
    public final EpgParser.ImportResult buildGuide(ArrayList channelItems, HashMap hashMap) {
        new ArrayMap<>();
        ArrayList channels = new ArrayList();
        ArrayList programs = new ArrayList();
        EpgParser.getInstance();
        // A null map returns before any progress or listener call is made.
        if (hashMap == null || hashMap.size() < 0) {
            return null;
        }
        // Gives numbers 1, 2, 3 and so on, in iteration order, to channels that have none.
        // Channels with their own number do not advance it, so the numbers "5", null, null become
        // "5", "1", "2".
        int i = 0;
        Iterator it = channelItems.iterator();
        while (it.hasNext()) {
            BaseItemDto baseItemDto = (BaseItemDto) it.next();
            // A channel without an id gets no ChannelInfo, and its programs are never looked at.
            if (baseItemDto.getId() == null) {
                continue;
            }
            UUID id = baseItemDto.getId();
            // A channel with no entry in the map still gets a ChannelInfo, but no programs.
            ArrayList channelPrograms = !this.programsByChannel.containsKey(id) ? new ArrayList() : (ArrayList) this.programsByChannel.get(id);
            String uuid = baseItemDto.getId().toString();
            // The same provider data instance is reused for every program of this channel, and
            // each program puts its own program_id into it before it is attached.
            ChannelModelData channelProviderData = new ChannelModelData();
            try {
                // The epg_id, the channel's originalNetworkId and every program's channelId all
                // come from uuid.hashCode(), which is what ties programs to their channel.
                // String.hashCode can be negative, and two UUIDs can give the same value.
                channelProviderData.put(uuid.hashCode(), "epg_id");
                channelProviderData.put(1007, "service_id");
                channelProviderData.put(uuid, "channel_id");
            } catch (ChannelModelData.MissingParamException unused) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If building the channel throws, the channel is left out of the list, but its
            // programs are still processed below.
            try {
                String num;
                if (baseItemDto.getNumber() != null) {
                    num = baseItemDto.getNumber();
                } else {
                    i++;
                    num = String.valueOf(i);
                }
                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.displayName = GenreParser.parse(baseItemDto.getName());
                channelInfo.displayNumber = num;
                channelInfo.originalNetworkId = uuid.hashCode();
                // Serialises the provider data at this point with the platform default charset.
                // The program_id values added later in the loop are therefore not in the channel's
                // bytes.
                channelInfo.internalProviderData = channelProviderData.toString().getBytes();
                channelInfo.serviceType = 0;
                channelInfo.hidden = 0;
                // Only the copy made by copyFields is added to the channel list.
                ChannelInfo channelInfo2 = new ChannelInfo();
                ChannelInfo.copyFields(channelInfo2, channelInfo);
                channelInfo = channelInfo2;
                // This rejects a channel only when its UUID string hashes to -1. The exception is
                // caught below, and the program check only tests for a zero hash, so that
                // channel's programs are still built.
                if (channelInfo.originalNetworkId == -1) {
                    throw new IllegalArgumentException("This channel must have a valid original network id");
                }
                channels.add(channelInfo);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            ProgramInfo programInfo = null;
            Iterator it2 = channelPrograms.iterator();
            while (it2.hasNext()) {
                BaseItemDto programDto = (BaseItemDto) it2.next();
                String programId = programDto.getId().toString();
                if (programId != null) {
                    try {
                        channelProviderData.put(programId, "program_id");
                    } catch (ChannelModelData.MissingParamException unused) {
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Both dates start as the time they were created. If parsing or conversion throws,
                // that creation time stands in as the start or end.
                Date date = new Date();
                Date date2 = new Date();
                new Date();
                new Date();
                SimpleDateFormat simpleDateFormat = dateFormat;
                try {
                    // The value returned by DateConverter.convert, not the parsed Date, becomes
                    // the start time. The end time below is handled the same way.
                    Date parse = simpleDateFormat.parse(programDto.getStartDate().toString());
                    simpleDateFormat.format(parse);
                    date = DateConverter.convert(parse);
                    DateConverter.logDate(parse);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                try {
                    Date parse2 = simpleDateFormat.parse(programDto.getEndDate().toString());
                    simpleDateFormat.format(parse2);
                    date2 = DateConverter.convert(parse2);
                    DateConverter.logDate(parse2);
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
                long endTime = 0;
                long startTime = 0;
                try {
                    startTime = date.getTime();
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                try {
                    endTime = date2.getTime();
                } catch (Exception e6) {
                    e6.printStackTrace();
                }
                // A program is kept only if the channel hash is non-zero, both times are positive,
                // and start is strictly before end. Start 10:00 with end 09:30 fails this check,
                // and so do equal times.
                if (uuid.hashCode() != 0 && startTime > 0 && endTime > 0 && startTime < endTime) {
                    // Also requires the program to have ended no more than two hours ago. With now
                    // at 12:00, an end of 10:30 is kept and an end of 09:30 is dropped.
                    if (endTime >= System.currentTimeMillis() - windowMillis) {
                        String episode = null;
                        boolean hasEpisode = false;
                        // Episode and season numbers are set only when the index number is above
                        // zero. A null index or an index of 0 leaves both unset.
                        if (programDto.getIndexNumber() != null) {
                            if (programDto.getIndexNumber().intValue() > 0) {
                                episode = String.valueOf(programDto.getIndexNumber());
                                programDto.getParentIndexNumber();
                                hasEpisode = true;
                            }
                        }
                        try {
                            ProgramInfo.Builder builder = new ProgramInfo.Builder();
                            // Matches the originalNetworkId given to this channel's ChannelInfo.
                            builder.program.channelId = uuid.hashCode();
                            ProgramInfo program = builder.program;
                            program.title = GenreParser.parse(programDto.getName());
                            program.episodeTitle = programDto.getEpisodeTitle();
                            program.shortDescription = GenreParser.parse(programDto.getOverview());
                            program.startTimeUtcMillis = startTime;
                            program.endTimeUtcMillis = endTime;
                            program.priority = 0;
                            program.source = "JellyFin/" + programDto.getName();
                            // Attaches the shared channel data, which at this point holds the
                            // current program's program_id.
                            builder.setChannelData(channelProviderData);
                            if (hasEpisode && episode != null) {
                                try {
                                    program.episodeDisplayNumber = String.valueOf(programDto.getIndexNumber().intValue());
                                } catch (Exception e7) {
                                    e7.printStackTrace();
                                }
                                try {
                                    // A null parent index throws here. The exception is printed,
                                    // the season is left unset, and the episode number is kept.
                                    program.seasonDisplayNumber = String.valueOf(programDto.getParentIndexNumber().intValue());
                                } catch (Exception e7) {
                                    e7.printStackTrace();
                                }
                            }
                            // If building throws, this program is dropped and the loop carries on.
                            programInfo = builder.build();
                            programs.add(programInfo);
                            programInfo = null;
                        } catch (Exception e8) {
                            e8.printStackTrace();
                        }
                        if (programInfo != null) {
                            programs.add(programInfo);
                        }
                        // Posts progress each time the program count reaches a multiple of 2000.
                        // The check also runs after a failed build, so it fires again while the
                        // count sits on a multiple, including zero.
                        if (programs.size() % 2000 == 0) {
                            int size = programs.size();
                            final int size2 = channels.size();
                            AsyncResult.runAsync(new ChannelUpdateTask(size, size2));
                        }
                    }
                }
            }
        }
        int size3 = programs.size();
        final int size4 = channels.size();
        // Posts the final program and channel totals once every channel has been processed.
        AsyncResult.runAsync(new ChannelUpdateTask(size3, size4));
        Iterator it3 = EpgParser.listeners.iterator();
        while (it3.hasNext()) {
            EpgParser.ProgressListener progressListener = (EpgParser.ProgressListener) it3.next();
            if (progressListener != null) {
                progressListener.onFinished();
            }
        }
        return new EpgParser.ImportResult();
    }

    /**
     * Starts with empty item, id and program collections, ready for loadItems.
     */
    public ChannelProgramBuilder(JellyfinClient jellyfinClient) {
        this.api = jellyfinClient;
        this.items = new ArrayList();
        this.itemIds = new ArrayList();
        this.programsByChannel = new HashMap();
    }

    /**
     * Appends the id of each item, including null ids, in item order.
     */
    public final void collectIds() {
        ArrayList itemIds = this.itemIds;
        ArrayList items = this.items;
        if (items != null) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                itemIds.add(((BaseItemDto) it.next()).getId());
            }
        }
        itemIds.size();
    }

    /**
     * Requests channels in pages of 50 until a page comes back with fewer than 50. For 120
     * channels the pages start at 0, 50 and 100 and hold 50, 50 and 20. For exactly 100 channels a
     * third request returns 0 and ends the loop. An exception ends paging silently and keeps the
     * pages already added.
     */
    public final void loadItems() {
        ArrayList items = this.items;
        if (items != null) {
            if (items.size() > 0) {
                return; // Already loaded
            }
        }

        try {
            List page;
            int startIndex = 0;
            do {
                page = this.api.getChannels(startIndex);
                items.addAll(page);
                startIndex += 50;
            } while (page.size() >= 50);
        } catch (Exception unused) {
        }
    }

    /**
     * Sends itemIds in batches of 50, so 120 ids become batches of 50, 50 and 20. A failing batch
     * is printed and skipped. The programs that come back are then grouped by their channel id in
     * programsByChannel.
     */
    public final void loadProgramsByChannel() {
        ArrayList programs = new ArrayList();
        ArrayList itemIds = this.itemIds;
        if (itemIds != null) {
            if (itemIds.size() > 0) {
                Iterator it = Lists.partition(itemIds, 50).iterator();
                while (it.hasNext()) {
                    List list = (List) it.next();
                    try {
                        programs.addAll(this.api.getProgramsForChannels(list));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (programs.size() > 0) {
            Iterator it2 = programs.iterator();
            while (it2.hasNext()) {
                BaseItemDto baseItemDto = (BaseItemDto) it2.next();
                UUID channelId = baseItemDto.getChannelId();
                HashMap hashMap = this.programsByChannel;
                // The key is created even when none of the channel's programs survive the cut-off,
                // which leaves that channel with an empty list. The map is not cleared, so calling
                // this again adds the same programs a second time.
                if (!hashMap.containsKey(channelId)) {
                    hashMap.put(channelId, new ArrayList());
                }
                // The cut-off is worked out again for each program, relative to the current time.
                long currentTimeMillis = System.currentTimeMillis() - windowMillis;
                try {
                    SimpleDateFormat simpleDateFormat = dateFormat;
                    // The parse, format and parse steps give the same minute-precision Date as a
                    // single parse. Here the end time is compared without DateConverter.convert,
                    // unlike in buildGuide. A null end date throws, so the program is printed and
                    // skipped.
                    Date parse = simpleDateFormat.parse(simpleDateFormat.format(simpleDateFormat.parse(baseItemDto.getEndDate().toString())));
                    Objects.requireNonNull(parse);
                    if (parse.getTime() >= currentTimeMillis) {
                        ((ArrayList) hashMap.get(channelId)).add(baseItemDto);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
