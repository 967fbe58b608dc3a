/*
 * Turns programme guides into ProgramInfo rows in a shared ProgramDatabase, from XMLTV documents,
 * a portal's channel and EPG responses, or a tuner's guide list. XMLTV enters through importXmltv
 * or importXmltvWithEpgIds, which call parseDocument to set the static database, active service
 * and time offsets. parseTv then walks the document, handing each channel and programme element to
 * parseChannel and parseProgramme. The XMLTV and portal paths queue programmes in pendingPrograms,
 * write a batch whenever it passes 10000 and flush the rest before returning. importSvrGuide and
 * importHdhrGuide use the database and offsets an earlier parseDocument left behind.
 */
package com.solrorio.tuner.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import com.galmetix.media.tv.companionlibrary.model.AdvertisementInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelInfo;
import com.galmetix.media.tv.companionlibrary.model.ChannelModelData;
import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.solrorio.tuner.model.IptvService;
import com.solrorio.tuner.model.TunerModels;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.keys.GenreParser;
import app.playlist.PrefsHelper;
import android.media.tv.TvContentRating;

import androidx.collection.LongSparseArray;
import prefs.SettingsPrefs;

/**
 * Parses XMLTV and portal guide data and stores the programmes in the program database.
 */
public final class EpgParser {

    public final ConcurrentSkipListMap<Long, List<ProgramInfo>> programmesByStart = new ConcurrentSkipListMap<>();
    /**
     * Programmes waiting to be written, shared by parseTv and importSvrGuide; each path writes and
     * clears it once it exceeds 10000 entries and again at its end, so at most 10001 unsaved
     * programmes are held at a time.
     */
    public final List<ProgramInfo> pendingPrograms = Collections.synchronizedList(new ArrayList<>());

    /**
     * Matches a whole string of two numbers each followed by a spaced dot, e.g. "3 . 7 ." gives
     * group 1 = 3 and group 2 = 7; the spaces around each dot are required.
     */
    public static final Pattern dottedEpisodePattern = Pattern.compile("(\\d+)\\s+\\.\\s+(\\d+)\\s+\\.");
    /**
     * xmltv_ns form season[/total].episode[/total].part[/total] with every number optional but
     * both dots required; for "0.4/10." group 1 = 0, group 3 = 4, group 4 = 10 and group 5 is
     * null.
     */
    public static final Pattern xmltvNsPattern =
            Pattern.compile("\\s*([0-9]+)?\\s*(?:/([0-9]+)?)?\\s*\\.\\s*([0-9]+)?\\s*(?:/([0-9]+)?)?\\s*\\.\\s*([0-9]+)?\\s*(?:/([0-9]+)?)?\\s*");
    /**
     * Matches a whole string such as "S02E05" (season group 2, episode group 5); S and E must be
     * upper case and each number has one to three digits.
     */
    public static final Pattern seasonEpisodePattern = Pattern.compile("S(?<season>\\d{1,3})\\s*E(?<episode>\\d{1,3})");

    /**
     * Running totals for the current import, reported to listeners and reset to zero at the end of
     * parseTv, importSvrGuide and importHdhrGuide; they are instance state, so overlapping imports
     * on one instance add into the same totals.
     */
    public int channelCount = 0, programmeCount = 0;
    public static EpgParser instance;

    /**
     * Set by the first parseDocument call and used by every flush here and by EpgFlushHandler;
     * while it is null each insert throws inside its try, the trace is printed and the batch is
     * still cleared, so those programmes are not saved.
     */
    public static ProgramDatabase epgDatabase;

    public EpgParser() {
        new EpgFlushHandler(Looper.getMainLooper());
    }

    /**
     * Service of the current XMLTV import, overwritten by each parseDocument call; parseTv puts
     * its name in the result when it is non-null.
     */
    public static IptvService activeService;

    /**
     * Walks the document from the current tv start tag until END_DOCUMENT, collecting channels for
     * the result and queueing programmes for the database. The channel and programme parsers
     * consume their element through its end tag, so the next() at the bottom of the loop moves
     * past it. A failing element is skipped, and a failing next() ends the walk with what was read
     * so far still flushed.
     */
    public final ImportResult parseTv(XmlPullParser xpp, boolean programmesOnly) {
        List<ProgramInfo> pendingPrograms = this.pendingPrograms;
        ArrayList<ProgramInfo> programs = new ArrayList<>();
        ArrayList<ChannelInfo> channelInfoList = new ArrayList<>();
        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG && "channel".equalsIgnoreCase(xpp.getName())) {
                    ChannelInfo channelInfo = null;
                    try {
                        // Any exception, including the -1 network id check in parseChannel, leaves
                        // channelInfo null, so the channel is neither kept nor counted.
                        channelInfo = parseChannel(xpp);
                    } catch (Exception ignored) {
                    }
                    if (channelInfo != null) {
                        channelInfoList.add(channelInfo);
                        // With known EPG ids, only channels matching one of them are counted.
                        if (channelKeyCache.size() > 0) {
                            // originalNetworkId is the hash of the channel's id attribute, so it
                            // has to equal a key that importXmltvWithEpgIds parsed from an epg_id.
                            long networkId = channelInfo.originalNetworkId;
                            if (channelKeyCache.indexOfKey(networkId) >= 0) {
                                channelCount++;
                            }
                        } else {
                            channelCount++;
                        }
                    }
                }

                // When programmesOnly is true, programme elements are not parsed at all; only
                // channels are read and counted.
                if (!programmesOnly && xpp.getEventType() == XmlPullParser.START_TAG && "programme".equalsIgnoreCase(xpp.getName())) {

                    ProgramInfo program = null;
                    try {
                        program = parseProgramme(xpp);
                    } catch (Exception ignored) {
                    }
                    if (program != null) {
                        programmeCount++;
                        pendingPrograms.add(program);
                        // Once the buffer reaches 10001 programmes it is written as one batch and
                        // emptied.
                        if (pendingPrograms.size() > 10000) {
                            if (activeService != null) {
                                pendingPrograms.size();
                                activeService.getServiceName();
                            } else {
                                pendingPrograms.size();
                            }
                            try {
                                epgDatabase.insertPrograms(pendingPrograms);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cleared even after a failed insert, so a failed batch is dropped
                            // rather than retried.
                            pendingPrograms.clear();
                        }
                    }
                }
                // Runs on every parser event, not only after a new programme, so listeners hear
                // again for each event while the count sits on a multiple of 10000, including 0
                // before the first programme.
                if (programmeCount % 10000 == 0) {
                    notifyProgress(programmeCount, channelCount);
                }
                try {
                    // A parser error here stops the walk; the programmes already queued are still
                    // written below.
                    eventType = xpp.next();
                } catch (Exception ignored) {
                    break;
                }
            }
        } catch (Exception ignored) {
        }

        // Final report with the full counts before they are reset.
        notifyProgress(programmeCount, channelCount);
        // Make sure all programmes are persisted before returning.
        if (pendingPrograms.size() > 0) {
            pendingPrograms.size();
            if (activeService != null) {
                activeService.getServiceName();
            }
            try {
                epgDatabase.insertPrograms(pendingPrograms);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pendingPrograms.clear();
        }
        // The constructor reads the service name; an import without a service (a set-up screen
        // reading the guide's channels) gets the plain result. Either carries the channels read.
        ImportResult result = activeService != null ? new ImportResult(channelCount, programmeCount, activeService) : new ImportResult();
        result.items.addAll(channelInfoList);
        // Counters are zeroed only after the result is built, so the next import starts from zero.
        channelCount = 0;
        programmeCount = 0;
        return result;
    }

    /**
     * Tries the patterns in order and returns the dotted second number plus one, the S/E episode
     * group unchanged, or the xmltv_ns episode plus one: "3 . 7 ." gives 8, "S02E05" gives 5 and
     * "1.4." gives 5. No match gives 0.
     */
    public static int parseSeasonNumber(String episodeNumber) {
        Matcher dottedMatcher = dottedEpisodePattern.matcher(episodeNumber);
        Matcher seasonEpisodeMatcher = seasonEpisodePattern.matcher(episodeNumber);
        Matcher xmltvMatcher = xmltvNsPattern.matcher(episodeNumber);
        try {
            if (dottedMatcher.matches()) {
                return Integer.parseInt(dottedMatcher.group(2)) + 1;
            } else if (seasonEpisodeMatcher.matches()) {
                return Integer.parseInt(seasonEpisodeMatcher.group(2));
            } else if (xmltvMatcher.matches()) {
                // An empty episode field such as "2.." leaves group 3 null, so parseInt throws and
                // the catch returns 0.
                return Integer.parseInt(xmltvMatcher.group(3)) + 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static synchronized EpgParser getInstance() {

        if (instance == null) {
            instance = new EpgParser();
        }
        return instance;
    }

    /**
     * Same order as parseSeasonNumber but from the first number: "3 . 7 ." gives 4, "S02E05" gives
     * 2 and "1.4." gives 2; no match or a missing number gives 0.
     */
    public static int parseEpisodeNumber(String episodeNumber) {
        Matcher dottedMatcher = dottedEpisodePattern.matcher(episodeNumber);
        Matcher seasonEpisodeMatcher = seasonEpisodePattern.matcher(episodeNumber);
        Matcher xmltvMatcher = xmltvNsPattern.matcher(episodeNumber);
        try {
            if (dottedMatcher.matches()) {
                return Integer.parseInt(dottedMatcher.group(1)) + 1;
            } else if (seasonEpisodeMatcher.matches()) {
                return Integer.parseInt(seasonEpisodeMatcher.group(1));
            } else if (xmltvMatcher.matches()) {
                return Integer.parseInt(xmltvMatcher.group(1)) + 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds programmes from a portal's channel list and per-channel EPG items and queues them
     * like parseTv. Returns null when the EPG response or its js is missing, otherwise an empty
     * result after flushing; channelsSvrResponse and its js must be non-null. The result carries
     * no channels.
     */
    @SuppressLint("SuspiciousIndentation")
    public final ImportResult importSvrGuide(TunerModels.SvrResponse<TunerModels.Channels> channelsSvrResponse,
                                             TunerModels.SvrResponse<TunerModels.Epg> epgSvrResponse) throws ParseException {
        ArrayList<ChannelInfo> channelInfos = new ArrayList<>();
        ArrayList<ProgramInfo> programs = new ArrayList<>();
        if (epgSvrResponse != null && epgSvrResponse.js != null) {
            List<ProgramInfo> pendingPrograms = this.pendingPrograms;
            for (TunerModels.Channel svrChannel : channelsSvrResponse.js.data) {
                // Skips channels without a name or genre id, separator rows whose name contains
                // ====, ---- or ****, and channels whose cmds array is present but empty.
                if (svrChannel.name != null && svrChannel.tv_genre_id != null && !svrChannel.name.contains("====")
                        && !svrChannel.name.contains("----") && !svrChannel.name.contains("****")
                        && (svrChannel.cmds == null || svrChannel.cmds.length > 0)) {
                    // EPG items are keyed by the channel id as a string; a channel with a missing
                    // or empty entry gets no programmes and is not counted.
                    TunerModels.EpgItem[] channelEpgs = epgSvrResponse.js.data.get(String.valueOf(svrChannel.id));
                    ArrayList<ProgramInfo> channelPrograms = new ArrayList<>();
                    ProgramInfo program;
                    if (channelEpgs != null && channelEpgs.length > 0) {
                        String channelKey = svrChannel.name;
                        // xmltv_id is used unless it is null, empty or the text null in any case;
                        // e.g. xmltv_id "NULL" falls back to the channel name.
                        channelKey = svrChannel.xmltv_id != null &&
                                !svrChannel.xmltv_id.toLowerCase().equals("null")
                                && !TextUtils.isEmpty(svrChannel.xmltv_id) ?
                                svrChannel.xmltv_id : svrChannel.name;
                        ChannelModelData channelData = new ChannelModelData();
                        try {
                            channelData.addParam(channelKey, "epg_id");
                        } catch (ChannelModelData.MissingParamException ignored) {
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            ChannelInfo channelInfo = new ChannelInfo();
                            channelInfo.displayName = GenreParser.parse(svrChannel.name);
                            channelInfo.displayNumber = svrChannel.number;
                            // The programmes below use the same hash as their channelId, tying
                            // them to this key.
                            channelInfo.originalNetworkId = channelKey.hashCode();
                            channelInfo.internalProviderData = channelData.toString().getBytes();
                            channelInfo.hidden = 0; // false /* Hidden */
                            channelInfo.order = 0;
                            ChannelInfo copy = new ChannelInfo();
                            ChannelInfo.copyFrom(copy, channelInfo);
                            // A key whose hashCode is -1 throws here and is caught below, so the
                            // channel goes uncounted while its programmes are still processed.
                            if (copy.originalNetworkId == -1L) {
                                throw new IllegalArgumentException("This channel must have a valid original network id");
                            }
                            this.channelCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        program = null;
                        for (TunerModels.EpgItem epgItem : channelEpgs) {
                            // Epoch seconds are turned into milliseconds, formatted with the zone
                            // pattern and parsed back, giving the same instant to the second.
                            // These conversions sit outside the per-programme try, so a
                            // non-numeric timestamp ends the whole import with a
                            // NumberFormatException.
                            String startStr = dateTimeZoneFormat.format(
                                    new Date(Long.parseLong(epgItem.start_timestamp) * 1000));
                            String stopStr = dateTimeZoneFormat.format(
                                    new Date(Long.parseLong(epgItem.stop_timestamp) * 1000));
                            long start = dateTimeZoneFormat.parse(startStr).getTime();
                            long stop = dateTimeZoneFormat.parse(stopStr).getTime();
                            // Keeps only programmes with positive times, start before stop, not
                            // yet ended, and a channel key whose hash is non-zero.
                            if (channelKey.hashCode() != 0 && start > 0 && stop > 0 && start < stop
                                    && stop >= System.currentTimeMillis()) {
                                try {
                                    ProgramInfo.Builder programBuilder = new ProgramInfo.Builder();
                                    ProgramInfo info = programBuilder.program;
                                    info.channelId = channelKey.hashCode();
                                    info.title = GenreParser.parse(epgItem.name);
                                    info.shortDescription = GenreParser.parse(epgItem.descr);
                                    // With a 2 minute start offset, a 5 minute end offset and no
                                    // record offset, a 20:00 to 21:00 item is stored as 19:58 to
                                    // 21:05.
                                    info.startTimeUtcMillis = start + recordOffsetMillis - startOffsetMillis;
                                    info.endTimeUtcMillis = stop + recordOffsetMillis + endOffsetMillis;
                                    info.flags = 0;
                                    // Every airing with the same item name gets the same
                                    // seriesName.
                                    info.seriesName = "ExampleRec/" + epgItem.name;
                                    programBuilder.setChannelData(channelData);
                                    program = programBuilder.build();
                                    programmeCount++;
                                    pendingPrograms.add(program);
                                    // Same batch rule as parseTv: write and empty the queue once
                                    // it holds 10001 programmes.
                                    if (pendingPrograms.size() > 10000) {
                                        if (activeService != null) {
                                            pendingPrograms.size();
                                            activeService.getServiceName();
                                        } else {
                                            pendingPrograms.size();
                                        }
                                        try {
                                            epgDatabase.insertPrograms(pendingPrograms);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        pendingPrograms.clear();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (program != null) {
                            this.programmeCount++;
                        }
                        if (programmeCount % 10000 == 0) {
                            notifyProgress(programmeCount, channelCount);
                        }
                    }
                }
            }
            // Final progress report, then the leftover queue is written.
            notifyProgress(programmeCount, channelCount);
            // Make sure all programmes are persisted before returning.
            if (pendingPrograms.size() > 0) {
                pendingPrograms.size();
                if (activeService != null) {
                    activeService.getServiceName();
                }
                try {
                    epgDatabase.insertPrograms(pendingPrograms);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pendingPrograms.clear();
            }
            channelCount = 0;
            programmeCount = 0;
            // The result has no channels and no service name; only the database holds this
            // import's output.
            return new ImportResult();
        }
        // Null means there was no EPG response to read; the counters and the queue are untouched.
        return null;
    }

    /**
     * Counts each guide entry as a channel keyed by its GuideNumber but reads no programmes from
     * the list, then writes whatever an earlier import left in pendingPrograms. A null list
     * returns null with nothing written.
     */
    public final ImportResult importHdhrGuide(List<TunerModels.HDHRGuide> hdhrGuides) {
        ArrayList<ChannelInfo> channelInfos = new ArrayList<>();
        ArrayList<ProgramInfo> programs = new ArrayList<>();
        if (hdhrGuides == null) {
            return null;
        }
        for (TunerModels.HDHRGuide svrChannel : hdhrGuides) {
            String channelKey = svrChannel.GuideNumber;
            ChannelModelData channelData = new ChannelModelData();
            try {
                channelData.addParam(channelKey, "epg_id");
            } catch (ChannelModelData.MissingParamException ignored) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.displayName = GenreParser.parse(svrChannel.GuideName);
                channelInfo.displayNumber = svrChannel.GuideNumber;
                channelInfo.channelLogo = svrChannel.ImageURL != null ? svrChannel.ImageURL : null;
                // The network id is the hash of the guide number, so a number hashing to -1 fails
                // the check below and a null GuideNumber throws; either way the entry is not
                // counted.
                channelInfo.originalNetworkId = channelKey.hashCode();
                channelInfo.internalProviderData = channelData.toString().getBytes();
                channelInfo.hidden = 0; // false /* Hidden */
                channelInfo.order = 0;
                ChannelInfo copy = new ChannelInfo();
                ChannelInfo.copyFrom(copy, channelInfo);
                if (copy.originalNetworkId == -1L) {
                    throw new IllegalArgumentException("This channel must have a valid original network id");
                }
                channelCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The programme count here is whatever earlier work left, since this method adds no
        // programmes.
        notifyProgress(programmeCount, channelCount);
        List<ProgramInfo> pendingPrograms = this.pendingPrograms;
        // Make sure all programmes are persisted before returning.
        if (pendingPrograms.size() > 0) {
            pendingPrograms.size();
            if (activeService != null) {
                activeService.getServiceName();
            }
            try {
                epgDatabase.insertPrograms(pendingPrograms);
            } catch (Exception e) {
                e.printStackTrace();
            }
            pendingPrograms.clear();
        }
        channelCount = 0;
        programmeCount = 0;
        // Counters are reset and an empty result is returned.
        return new ImportResult();
    }

    /**
     * Thrown from parseDocument when the first element is not tv; it reaches the caller unchecked
     * through rethrowUnchecked.
     */
    public static final class NotXmltvException extends Exception {
        public NotXmltvException() {
            super("Input stream does not contain an XMLTV description");
        }
    }

    /**
     * Maps numeric epg_id values from importXmltvWithEpgIds to channel EPG ids; while non-empty,
     * parseTv counts only channels whose id hash is a key. It is static and nothing here clears
     * it, so entries persist across imports.
     */
    public static final LongSparseArray<String> channelKeyCache = new LongSparseArray<>();
    /**
     * Channel icon sources keyed by the hash of the lower-cased channel id, filled by parseChannel
     * and read by parseProgramme when a programme has no icon of its own.
     */
    public static final LongSparseArray<String> programIconCache = new LongSparseArray<>();
    /**
     * Moves each programme start earlier by this many milliseconds; parseDocument sets it from the
     * dvr_start_offset_min preference.
     */
    public static Long startOffsetMillis = TimeUnit.MINUTES.toMillis(0);
    /**
     * Moves each programme end later; parseDocument sets it from dvr_end_offset_min.
     */
    public static Long endOffsetMillis = TimeUnit.MINUTES.toMillis(0);
    /**
     * Shifts both start and end later by the record offset from PrefsHelper; a failed read in
     * parseDocument keeps the previous value.
     */
    public static Long recordOffsetMillis = TimeUnit.MINUTES.toMillis(0);

    /**
     * Reads an advertisement element from its start tag through its end tag. start and stop are
     * required only when parentTag is programme and are otherwise read and discarded; the last
     * request-url text wins and type is always 0.
     */
    public static AdvertisementInfo parseAdvertisement(XmlPullParser xpp, String parentTag) throws IOException, ParseException, XmlPullParserException {
        Long start = null, stop = null;
        String request_url = null;

        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if ("start".equalsIgnoreCase(name)) {
                // The value's characters are re-encoded as ISO-8859-1 bytes and decoded as UTF-8,
                // which leaves ASCII digits unchanged; only the form with an offset is accepted
                // here, unlike parseProgramme's 14-digit form.
                Date date = dateTimeZoneFormat.parse(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                start = date.getTime();
            } else if ("stop".equalsIgnoreCase(name)) {
                Date date = dateTimeZoneFormat.parse(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                stop = date.getTime();
            } else if ("type".equalsIgnoreCase(name)) {
                if ("VAST".equalsIgnoreCase(name)) {

                }
            }
        }

        // Stops at the first advertisement end tag; hitting END_DOCUMENT first keeps whatever
        // request-url was read.
        while (xpp.next() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                final String name = xpp.getName();
                if ("request-url".equalsIgnoreCase(name)) {
                    request_url = xpp.nextText();
                }
            } else if ("advertisement".equalsIgnoreCase(xpp.getName()) && xpp.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }

        AdvertisementInfo advertisementInfo = new AdvertisementInfo();
        // An advertisement under a programme needs both times; otherwise this throws
        // IllegalArgumentException.
        if (parentTag.equals("programme")) {
            if (start == null || stop == null) {
                throw new IllegalArgumentException("start, stop time of program ads cannot be null");
            }
            advertisementInfo.startTimeUtcMillis = start;
            advertisementInfo.stopTimeUtcMillis = stop;
        }
        advertisementInfo.type = 0;
        advertisementInfo.requestUrl = request_url;
        return advertisementInfo;
    }

    /**
     * Holder for an icon's src; parseIcon gives it an empty string, not null, when src is absent.
     */
    public static final class IconRef {
        public final String src;

        public IconRef(String src) {
            this.src = src;
        }
    }

    /**
     * Values of an app-link element; color stays null when the attribute is absent.
     */
    public static final class AppLink {
        public final String text;
        public final Integer color;
        public final String posterUri;
        public final String intentUri;
        public final IconRef icon;

        public AppLink(String text, Integer color, String posterUri, String intentUri, IconRef icon) {
            this.text = text;
            this.color = color;
            this.posterUri = posterUri;
            this.intentUri = intentUri;
            this.icon = icon;
        }
    }

    /**
     * Parses 14 digits, a space and an RFC 822 offset such as +0100; Locale.US keeps digit parsing
     * independent of the device locale. One static instance serves every parser method here.
     */
    public static final SimpleDateFormat dateTimeZoneFormat = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
    /**
     * For 14-digit times without an offset, which are read in the formatter's default time zone.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    /**
     * Copy-on-write, so notifyProgress iterates a snapshot and listeners may be added or removed
     * during a report.
     */
    public static final CopyOnWriteArraySet<ProgressListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Sets up the shared state and then parses. It creates the database on first use, records the
     * service, reads the start, end and record offsets into the static fields and checks the root
     * element before handing over to parseTv. Returns null on an XML or I/O error during setup,
     * while NotXmltvException escapes to the caller unchecked.
     */
    public final ImportResult parseDocument(Context context, InputStream in, XmlPullParser xpp, boolean programmesOnly, IptvService service) {

        try {
            // The lock means only the first caller that finds the database null creates it.
            synchronized (ImportResult.class) {
                if (epgDatabase == null) {
                    epgDatabase = ProgramDatabase.getInstance(context.getApplicationContext());
                }
            }
            epgDatabase = epgDatabase;
            activeService = service;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            try {
                int startOffset;
                try {
                    // A failed read of either preference falls back to 0 minutes; a stored 3
                    // becomes 180000 ms.
                    startOffset = SettingsPrefs.getPreferences(context).getInt("dvr_start_offset_min", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    startOffset = 0;
                }
                startOffsetMillis = TimeUnit.MINUTES.toMillis(startOffset);
                int endOffset;
                try {
                    endOffset = SettingsPrefs.getPreferences(context).getInt("dvr_end_offset_min", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    endOffset = 0;
                }
                endOffsetMillis = TimeUnit.MINUTES.toMillis(endOffset);
            } catch (Exception e) {
                startOffsetMillis = TimeUnit.MINUTES.toMillis(0);
                endOffsetMillis = TimeUnit.MINUTES.toMillis(0);
                e.printStackTrace();
            }
            try {
                // On an exception the previous recordOffsetMillis stays in place rather than going
                // back to 0.
                if (PrefsHelper.getRecordOffsetMinutes(context) != 0) {
                    recordOffsetMillis = TimeUnit.MINUTES.toMillis(PrefsHelper.getRecordOffsetMinutes(context));
                } else {
                    recordOffsetMillis = TimeUnit.MINUTES.toMillis(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With namespaces off, prefixed tag names are compared exactly as written.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            xpp.setInput(in, "utf-8");
            // The root check is case-sensitive, unlike the case-insensitive tag checks elsewhere.
            if (xpp.next() != XmlPullParser.START_TAG || !"tv".equals(xpp.getName())) {
                // NotXmltvException is not caught below, so it leaves this method without being
                // declared.
                throw rethrowUnchecked(new NotXmltvException());
            }
            // parseTv resumes from this tv start tag and handles its own errors.
            return parseTv(xpp, programmesOnly);
        } catch (XmlPullParserException | IOException ignored) {

        }

        return null;
    }

    /**
     * Imports a full XMLTV stream, channels and programmes, for the given service.
     */
    public final ImportResult importXmltv(Context context, InputStream in, IptvService service) {
        return parseDocument(context, in, Xml.newPullParser(), false, service);
    }

    /**
     * Fills channelKeyCache from the channels' epg_id values first, so parseTv counts only guide
     * channels matching one of them; channels must be non-null.
     */
    public final ImportResult importXmltvWithEpgIds(Context context, InputStream in, List<ChannelInfo> channels, IptvService service) {
        if (channels.size() > 0) {
            for (ChannelInfo channelInfo : channels) {
                ChannelModelData modelData = channelInfo.getModelData();
                if (modelData != null) {
                    long epgId = 0;
                    try {
                        // A missing or non-numeric epg_id leaves epgId at 0, so the channel is
                        // skipped.
                        epgId = Long.parseLong((String) modelData.get("epg_id"));
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    if (epgId != 0) {
                        channelKeyCache.put(epgId, channelInfo.getEpgId());
                    }
                }
            }
        }
        return parseDocument(context, in, Xml.newPullParser(), false, service);
    }

    /**
     * Listeners receive the running programme and channel counts from notifyProgress.
     */
    public interface ProgressListener {
        void onProgress(int programCount, int channelCount);

        void onFinished();
    }

    /**
     * Reads one programme element from its start tag through its end tag into a ProgramInfo.
     * Returns null when channel, start or stop is missing or the programme has already ended.
     * Unknown attributes and elements are ignored, and an error inside one child element is
     * swallowed while reading continues.
     */
    public static ProgramInfo parseProgramme(final XmlPullParser xpp) throws ParseException {
        String channel = null, subTitle = null, description = null, videoSrc = null;
        Long start = null, stop = null;
        ArrayList<String> categories = new ArrayList<>();
        ArrayList<TvContentRating> events = new ArrayList<>();
        int episodeNumber = -1;
        int seasonNumber = -1;
        String seriesId = null;
        IconRef icon = null;
        String title = null;
        // Stream type kept with the programme: 3 progressive, 2 HLS, 0 DASH.
        int videoType = 3;
        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if ("channel".equalsIgnoreCase(name)) {
                channel = value;
            } else if ("start".equalsIgnoreCase(name)) {
                // Exactly 14 characters means no offset, read with dateTimeFormat in the default
                // zone; anything else must carry an offset for dateTimeZoneFormat, and a parse
                // failure throws out of this method.
                Date date = value.length() == 14 ? dateTimeFormat.parse(value) : dateTimeZoneFormat.parse(value);
                start = date.getTime();
            } else if ("stop".equalsIgnoreCase(name)) {
                Date date = value.length() == 14 ? dateTimeFormat.parse(value) : dateTimeZoneFormat.parse(value);
                stop = date.getTime();
            } else if ("video-src".equalsIgnoreCase(name)) {
                videoSrc = value;
            } else if ("video-type".equalsIgnoreCase(name)) {
                if ("HTTP_PROGRESSIVE".equals(value)) {
                    videoType = 3;
                } else if ("HLS".equals(value)) {
                    videoType = 2;
                } else if ("MPEG_DASH".equals(value)) {
                    videoType = 0;
                }
            }
        }
        List<AdvertisementInfo> advertisements = new ArrayList<>();
        String episodeSystem;
        String episodeNumberValue;
        try {
            // Stops at the programme end tag; text events have a null name, which none of the
            // checks match.
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                String tagName = xpp.getName();
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    // A failing advertisement ends reading the programme's elements.
                    if ("advertisement".equalsIgnoreCase(tagName)) {
                        AdvertisementInfo advertisementInfo = parseAdvertisement(xpp, "programme");
                        advertisements.add(advertisementInfo);
                        continue;
                    }
                    try {
                        if ("title".equalsIgnoreCase(xpp.getName())) {
                            // nextText throws for an element that has child elements; the catch
                            // below skips it and the loop goes on.
                            title = xpp.nextText();
                        } else if ("sub-title".equalsIgnoreCase(tagName)) {
                            subTitle = xpp.nextText();
                        } else if ("desc".equalsIgnoreCase(tagName)) {
                            description = xpp.nextText();
                        } else if ("icon".equalsIgnoreCase(tagName)) {
                            icon = parseIcon(xpp);
                        } else if ("category".equalsIgnoreCase(tagName)) {
                            String category = xpp.nextText();
                            categories.add(category);
                        } else if ("series-id".equalsIgnoreCase(tagName)) {
                            // The system attribute has to be read before nextText moves the parser
                            // past the start tag; only ids from the cseries system are kept.
                            String seriesSystem = readSystemAttribute(xpp);
                            String seriesValue = xpp.nextText();
                            if ("cseries".equals(seriesSystem)) {
                                seriesId = seriesValue;
                            }
                        } else if ("episode-num".equalsIgnoreCase(tagName)) {
                            episodeSystem = readSystemAttribute(xpp);
                            episodeNumberValue = xpp.nextText();
                            if ("dd_progid".equals(episodeSystem)) {
                                // Not used.
                            } else if ("onscreen".equals(episodeSystem)) {
                                // parseSeasonNumber reads the episode part and parseEpisodeNumber
                                // the season part (RecordingSync uses them the same way).
                                seasonNumber = parseEpisodeNumber(episodeNumberValue);
                                episodeNumber = parseSeasonNumber(episodeNumberValue);
                            } else if ("xmltv_ns".equals(episodeSystem) && seasonNumber <= 0 && episodeNumber <= 0) {
                                try {
                                    seasonNumber = parseEpisodeNumber(episodeNumberValue);
                                    episodeNumber = parseSeasonNumber(episodeNumberValue);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if ("rating".equalsIgnoreCase(tagName)) {
                        }
                    } catch (Exception ignored) {
                    }
                } else if ("programme".equalsIgnoreCase(tagName) && xpp.getEventType() == XmlPullParser.END_TAG) {
                    break;
                }
            }
        } catch (Exception ignored) {
            // Keep what was read before the parser error.
        }
        // Programmes without a channel id or either time are dropped.
        if (TextUtils.isEmpty(channel) || start == null || stop == null) {
            return null;
        }

        long currentTime = System.currentTimeMillis();
        // Ended programmes are dropped, judged on the raw stop time before any offset.
        if (stop < currentTime) {
            return null;
        }
        // Per-programme data: stream type, video url and the XMLTV channel id.
        ChannelModelData channelData = new ChannelModelData();
        JSONObject json = channelData.json;
        try {
            json.put("type", videoType);
        } catch (JSONException ignored) {
        }
        try {
            json.put("url", videoSrc);
        } catch (JSONException ignored) {
        }
        try {
            json.put("tvgid", channel);
        } catch (JSONException ignored) {
        }
        channelData.setAdvertisements(advertisements);
        try {
            String channelKey = channel.toLowerCase();

            LongSparseArray<String> iconCache = programIconCache;
            if (iconCache != null) {
                // The key is the hash of the lower-cased id, matching how parseChannel stored the
                // icon, so a channel read before this programme, in this or an earlier import,
                // supplies the fallback icon.
                long key = channelKey.hashCode();
                if (iconCache.indexOfKey(key) >= 0 && icon == null) {
                    icon = new IconRef((String) iconCache.get(channelKey.hashCode(), null));
                }
            }

            // Descriptions are capped at 800 characters.
            if (!TextUtils.isEmpty(description) && description.length() > 800) {
                description = description.substring(0, 800);
            }
            // On Android O and later the programme also gets the channel name, episode title,
            // season and episode numbers and a series name; earlier versions leave those unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ProgramInfo.Builder builder = new ProgramInfo.Builder();
                ProgramInfo info = builder.program;
                info.channelName = channel;
                // Hash of the exact id, the same value parseChannel stored as originalNetworkId,
                // so the programme points at its channel.
                info.channelId = channel.hashCode();
                info.title = title;
                info.episodeTitle = subTitle;
                info.shortDescription = description;
                info.thumbnailUri = icon != null ? icon.src : null;
                info.broadcastGenres = categories.toArray(new String[categories.size()]);
                // With a 2 minute start offset, a 5 minute end offset and a 1 minute record
                // offset, 20:00 to 21:00 becomes 19:59 to 21:06.
                info.startTimeUtcMillis = start + recordOffsetMillis - startOffsetMillis;
                info.endTimeUtcMillis = stop + recordOffsetMillis + endOffsetMillis;
                info.contentRatings = events.toArray(new TvContentRating[events.size()]);
                info.posterArtUri = icon != null ? icon.src : null;
                // Both numbers must be positive; xmltv_ns ".4." yields season 0 because group 1 is
                // empty, so neither number is shown.
                if (seasonNumber > 0 && episodeNumber > 0) {
                    info.seasonDisplayNumber = String.valueOf(seasonNumber);
                    info.episodeDisplayNumber = String.valueOf(episodeNumber);
                }
                info.flags = 0;
                // A cseries id names the series; otherwise the title with a fixed prefix is used,
                // so airings with the same title share a series name.
                info.seriesName = !TextUtils.isEmpty(seriesId) ? seriesId : "ExampleRec/" + title;
                builder.setChannelData(channelData);
                return builder.build();
            } else {
                ProgramInfo.Builder builder = new ProgramInfo.Builder();
                ProgramInfo info = builder.program;
                info.channelId = channel.hashCode();
                info.title = title;
                info.shortDescription = description;
                info.thumbnailUri = icon != null ? icon.src : null;
                info.broadcastGenres = categories.toArray(new String[categories.size()]);
                info.startTimeUtcMillis = start + recordOffsetMillis - startOffsetMillis;
                info.endTimeUtcMillis = stop + recordOffsetMillis + endOffsetMillis;
                info.contentRatings = events.toArray(new TvContentRating[events.size()]);
                info.posterArtUri = icon != null ? icon.src : null;
                info.flags = 0;
                builder.setChannelData(channelData);
                return builder.build();
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the last system attribute of the current start tag, or null if there is none; call
     * it before nextText.
     */
    public static String readSystemAttribute(final XmlPullParser xpp) {
        String system = null;
        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String name = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if ("system".equalsIgnoreCase(name)) {
                system = value;
            }
        }
        return system;
    }

    /**
     * Reports the counts to each non-null listener on the calling thread.
     */
    public static void notifyProgress(final int programmeCount, final int channelCount) {
        for (ProgressListener listener : listeners) {
            if (listener != null) {
                listener.onProgress(programmeCount, channelCount);
            }
        }
    }

    /**
     * Reads one channel element through its end tag. Returns null when the id is empty or NULL in
     * any case or no display-name was read. Only the first of each child element counts, an error
     * in one child is swallowed, and an id hashing to -1 throws IllegalArgumentException.
     */
    public static ChannelInfo parseChannel(final XmlPullParser xpp) throws IOException, XmlPullParserException {
        String id = null;
        String number = null;
        boolean repeat = false;
        ChannelInfo clear = null;
        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);
            if ("id".equalsIgnoreCase(attrName)) {
                id = attrValue;
            } else if ("repeat-programs".equalsIgnoreCase(attrName)) {
                // Only the text TRUE in any case makes the channel repeatable.
                repeat = "TRUE".equalsIgnoreCase(attrValue);
            }
        }
        String displayName = null;
        String lcn = null;
        IconRef icon = null;
        AppLink appLink = null;
        AdvertisementInfo advertisementInfo = null;
        while (xpp.next() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                try {
                    if ("display-name".equalsIgnoreCase(xpp.getName()) && displayName == null) {
                        displayName = xpp.nextText();
                    } else if ("display-number".equalsIgnoreCase(xpp.getName()) && number == null) {
                        number = xpp.nextText();
                    } else if ("lcn".equalsIgnoreCase(xpp.getName()) && lcn == null) {
                        lcn = xpp.nextText();
                    } else if ("icon".equalsIgnoreCase(xpp.getName()) && icon == null) {
                        icon = parseIcon(xpp);
                    } else if ("app-link".equalsIgnoreCase(xpp.getName()) && appLink == null) {
                        appLink = parseAppLink(xpp);
                    } else if ("advertisement".equalsIgnoreCase(xpp.getName()) && advertisementInfo == null) {
                        advertisementInfo = parseAdvertisement(xpp, "channel");
                    }
                } catch (Exception ignored) {
                }
            } else if ("channel".equalsIgnoreCase(xpp.getName()) && xpp.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }

        if (TextUtils.isEmpty(id) || id.equalsIgnoreCase("NULL") || TextUtils.isEmpty(displayName)) {
            return null;
        }
        ChannelModelData channelData = new ChannelModelData();
        try {
            channelData.json.put("repeatable", repeat);
        } catch (JSONException ignored) {
        }

        try {
            channelData.addParam(id, "epg_id");
        } catch (Exception ignored) {
        }
        if (icon != null) {
            // Cached only for channels that passed the checks above.
            programIconCache.put(id.toLowerCase().hashCode(), icon.src);
        }

        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.displayName = displayName;
        // display-number wins and lcn is used only when display-number is missing or empty, e.g.
        // lcn 101 alone gives 101.
        channelInfo.displayNumber = !TextUtils.isEmpty(lcn) && TextUtils.isEmpty(number) ? lcn : number;
        channelInfo.originalNetworkId = id.hashCode();
        channelInfo.internalProviderData = channelData.toString().getBytes();
        channelInfo.hidden = 0; // false /* Hidden */
        channelInfo.order = 0;
        if (icon != null) {
            channelInfo.channelLogo = icon.src;
        }

        if (appLink != null) {
            channelInfo.appLinkText = appLink.text;
            channelInfo.appLinkIconUri = appLink.icon != null ? appLink.icon.src : null;
            channelInfo.appLinkIntentUri = appLink.intentUri;
            channelInfo.appLinkPosterArtUri = appLink.posterUri;
            channelInfo.appLinkColor = appLink.color;
        }

        if (advertisementInfo != null) {
            List<AdvertisementInfo> advertisements = new ArrayList<>(1);
            advertisements.add(advertisementInfo);
            channelData.setAdvertisements(advertisements);
            // Serialized again because the provider data bytes were taken before the advertisement
            // was added.
            channelInfo.internalProviderData = channelData.toString().getBytes();
        }

        clear = new ChannelInfo();
        ChannelInfo.copyFrom(clear, channelInfo);

        // parseTv catches this exception and drops the channel.
        if (clear.originalNetworkId == -1L) {
            throw new IllegalArgumentException("This channel must have a valid original network id");
        }

        return clear;
    }

    /**
     * Reads the src of an icon start tag and skips to its end tag; a missing or empty src becomes
     * an empty string, so <icon/> gives "".
     */
    public static IconRef parseIcon(final XmlPullParser xpp) throws IOException, XmlPullParserException {
        String src = null;

        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);
            if ("src".equalsIgnoreCase(attrName)) {
                src = attrValue;
            }
        }

        while (xpp.next() != XmlPullParser.END_DOCUMENT) {
            if ("icon".equalsIgnoreCase(xpp.getName()) && xpp.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }
        if (TextUtils.isEmpty(src)) {
            src = "";
        }

        return new IconRef(src);
    }

    /**
     * Reads an app-link's attributes and its first nested icon, consuming through the app-link end
     * tag.
     */
    public static AppLink parseAppLink(final XmlPullParser xpp) throws IOException, XmlPullParserException {
        String text = null;
        Integer color = null;
        IconRef icon = null;
        String posterUri = null;
        String intentUri = null;

        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String attrName = xpp.getAttributeName(i);
            String attrValue = xpp.getAttributeValue(i);
            if ("text".equalsIgnoreCase(attrName)) {
                text = attrValue;
            } else if ("color".equalsIgnoreCase(attrName)) {
                // Color.parseColor throws IllegalArgumentException for an unknown colour;
                // parseChannel's per-child catch then leaves the channel without an app link.
                color = Color.parseColor(attrValue);
            } else if ("poster-uri".equalsIgnoreCase(attrName)) {
                posterUri = attrValue;
            } else if ("intent-uri".equalsIgnoreCase(attrName)) {
                intentUri = attrValue;
            }
        }

        while (xpp.next() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                if ("icon".equalsIgnoreCase(xpp.getName()) && icon == null) {
                    icon = parseIcon(xpp);
                }
            } else if ("app-link".equalsIgnoreCase(xpp.getName()) && xpp.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }

        return new AppLink(text, color, posterUri, intentUri, icon);
    }

    /**
     * Outcome of an import: parseTv puts the channels read into items, and serviceNames holds the
     * service name when one was given.
     */
    public static final class ImportResult {
        public final ArrayList items;
        public final ArrayList extras;
        public final ArrayList<String> serviceNames;

        public ImportResult() {
            this.items = new ArrayList<>();
            this.extras = new ArrayList<>();
            this.serviceNames = new ArrayList<>();
            // Makes sure the parser instance exists.
            ConcurrentSkipListMap<Long, List<ProgramInfo>> programsByStart = getInstance().programmesByStart;
        }

        /**
         * service must be non-null; its name goes into serviceNames.
         */
        public ImportResult(long chCount, long programCount, IptvService service) {
            this.items = new ArrayList<>();
            this.extras = new ArrayList<>();
            this.serviceNames = new ArrayList<>();
            ConcurrentSkipListMap<Long, List<ProgramInfo>> programsByStart = getInstance().programmesByStart;
            this.serviceNames.add(service.getServiceName());
            service.getServiceName();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the checked exception is thrown as it is; the RuntimeException
        // return type only lets callers write throw at the call.
        throw (T) thrown;
    }
}
