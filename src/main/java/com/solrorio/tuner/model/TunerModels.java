/*
 * Gson-mapped data classes with no logic: channel, programme-guide, VOD, token, profile and stream
 * replies, tuner device discovery, lineup, guide and recording records, and media collection and
 * lineup entries. Gson fills each field by name, using the field name as the JSON key unless
 * @SerializedName gives one. SvrResponse wraps any one payload under the key js, and the paged
 * list types pair a data array with page counters. A key missing from the JSON leaves the field at
 * its Java default: null for objects, 0 for int and long.
 */
package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The outer class only groups the nested types; the static ones stand alone, while the non-static
 * ones need an enclosing TunerModels instance to be constructed with new.
 */
public class TunerModels {
    /**
     * One page of channels: data holds the entries and the four int counters describe the paging;
     * absent counters read as 0 and an absent data array as null.
     */
    public static class Channels {
        public int max_page_items;
        public Channel[] data;
        public int total_items;
        public int selected_item;
        public int cur_page;
    }

    public static class Channel {
        public String censored;
        public String use_http_tmp_link;
        public int status;
        public int fav;
        public String cmd;
        /**
         * Each entry here carries its own url and link flags, in addition to the channel's single
         * cmd string.
         */
        public xCmds[] cmds;
        public String archive;
        public String cur_playing;
        public String name;
        public String number;
        public String logo;
        public String lock;
        public String tv_genre_id;
        /**
         * An int field: Gson accepts a JSON number or numeric text such as "7" here, and any other
         * text fails the whole parse.
         */
        public int tv_archive_duration;
        public String xmltv_id;
        public int id;
    }

    public static class xCmds {
        public String use_http_tmp_link;
        public String id;
        public String url;
        public String flussonic_tmp_link;
    }

    /**
     * Gson builds the map from whatever keys the data object has, so the key set is not fixed by
     * this class.
     */
    public static class Epg {
        public Map<String, EpgItem[]> data;
    }

    /**
     * Every field is a String, including the timestamps and duration, so callers parse them before
     * doing arithmetic; a numeric JSON value is kept as its text.
     */
    public static class EpgItem {
        public String actor;
        public String id;
        public String category;
        public String descr;
        public String t_time;
        public String mark_archive;
        public String director;
        public String time_to;
        public String start_timestamp;
        public String stop_timestamp;
        public String name;
        public String duration;
        public String ch_id;
        public String time;
        public String t_time_to;
    }

    /**
     * Same paging layout as Channels, with EpgItem entries in data.
     */
    public static class simple_data_epg {
        public int max_page_items;
        public EpgItem[] data;
        public int total_items;
        public int selected_item;
        public int cur_page;
    }

    /**
     * Non-static, so code outside TunerModels needs an enclosing instance to create it with new;
     * series expects a JSON array of strings.
     */
    public class Vod {
        public String rate;
        public String added;
        public String director;
        public String actors;
        public String description;
        public String genre_id;
        public String screenshot_uri;
        public List<String> series;
        public String is_movie;
        public String year;
        public String id;
        public String fav;
        public String cmd;
        public String name;
        public String time;
        public String is_series;
        public String category_id;
        public String week_and_more;
        public String genres_str;
    }

    /**
     * Paged list of Vod entries with the same counters as Channels.
     */
    public class VodList {
        public int max_page_items;
        public Vod[] data;
        public int total_items;
        public int selected_item;
        public int cur_page;
    }

    /**
     * today is an int, so a JSON true or false there fails the parse.
     */
    public class DayOfWeek {
        public String f_human;
        public String f_mysql;
        public int today;
    }

    public static class Genre {
        public String id;
        public String title;
    }

    /**
     * censored is an int here, while Channel keeps its censored value as a String.
     */
    public class Category {
        public String alias;
        public String id;
        public int censored;
        public String title;
    }

    public static class VodCmd {
        public String target_container;
        public String stream_id;
        public String stream_source;
        public String type;
    }

    public static class SeriesCmd {
        public String season_num;
        public String series_id;
        public String type;
    }

    /**
     * All three fields are strings, so not_valid arrives as text and is compared as text.
     */
    public class Token {
        public String token;
        public String random;
        public String not_valid;
    }

    /**
     * cmd and error are independent strings, so a reply can fill either, both or neither.
     */
    public static class Stream {
        public String cmd;
        public String error;
        public String id;
    }

    /**
     * Absent int keys such as status or watchdog_timeout read as 0, which looks the same as a sent
     * 0.
     */
    public class Profile {
        public String block_msg;
        public int last_itv_id;
        public String msg;
        public String default_timezone;
        public String ip;
        public String id;
        public String password;
        public String locale;
        public String parent_password;
        public int status;
        public int watchdog_timeout;
    }

    /**
     * Because of type erasure, Gson must be given the full parameterized type, for example through
     * a TypeToken, to build T in js rather than a generic map.
     */
    public static class SvrResponse<T> {
        public T js;
    }

    /**
     * No serialVersionUID is declared, so the JVM derives one from the class shape and any field
     * change stops older serialized instances from being read.
     */
    public static class HDHRRecording implements Serializable {
        public long UpdateID;
        public String SeriesID;
        public String Title;
        public String Category;
        public String EpisodesURL;
        public String ImageURL;
        public String PosterURL;
        public long StartTime;
    }

    /**
     * Times are long values, OriginalAirdate included, and RecordSuccess is an int that reads as 0
     * when absent.
     */
    public static class HDHRRecordingDetails implements Serializable {
        public long EndTime;
        public long OriginalAirdate;
        public String SeriesID;
        public String ProgramID;
        public String PosterURL;
        public String EpisodeNumber;
        public String Category;
        public String ImageURL;
        public String Title;
        public String EpisodeTitle;
        public long StartTime;
        public String Synopsis;
        public String ChannelName;
        public String ChannelNumber;
        public String ChannelAffiliate;
        public String ChannelImageURL;
        public long RecordEndTime;
        public long RecordStartTime;
        public String Filename;
        public int RecordSuccess;
        public String PlayURL;
        public String CmdURL;
    }

    /**
     * TunerCount is the only numeric field; the URL strings are kept as given, with no check that
     * they parse as URLs.
     */
    public static class HdHomeRunDiscover {
        public String FriendlyName;
        public String ModelNumber;
        public String FirmwareName;
        public String FirmwareVersion;
        public String DeviceID;
        public int TunerCount;
        public String DeviceAuth;
        public String BaseURL;
        public String LineupURL;
    }

    public static class HdHomeRunDevice {
        public String LocalIP;
        public String BaseURL;
        public String DiscoverURL;
        public String LineupURL;
        public String StorageURL;
        public String DeviceID;
        public String StorageID;
    }

    public static class HdHomeRunLineup implements Serializable {

        /**
         * Each annotation repeats the field name, which pins the JSON key even if the field is
         * renamed or a naming policy is set on Gson.
         */
        @SerializedName("URL")
        public String URL;
        @SerializedName("GuideNumber")
        public String GuideNumber;
        @SerializedName("GuideName")
        public String GuideName;
        @SerializedName("VideoCodec")
        public String VideoCodec;
        @SerializedName("AudioCodec")
        public String AudioCodec;
        /**
         * HD is an int, so Gson accepts any number here but fails on true or false.
         */
        @SerializedName("HD")
        public int HD;
        @SerializedName("Group")
        public String Group;
        @SerializedName("ChannelLogo")
        public String ChannelLogo;
        @SerializedName("EpgId")
        public String EpgId;

    }

    /**
     * A JSON boolean or number in DvrActive or AccountState is kept as its text; AccountDeviceIDs
     * is filled as an ArrayList.
     */
    public static class DeviceAuth implements Serializable {
        @SerializedName("DvrActive")
        public String DvrActive;
        @SerializedName("AccountState")
        public String AccountState;
        @SerializedName("AccountEmail")
        public String AccountEmail;

        @SerializedName("AccountDeviceIDs")
        public ArrayList<String> AccountDeviceIDs;
    }

    public static class HDHRGuide implements Serializable {

        @SerializedName("GuideName")
        public String GuideName;
        @SerializedName("GuideNumber")
        public String GuideNumber;
        @SerializedName("Affiliate")
        public String Affiliate;
        @SerializedName("ImageURL")
        public String ImageURL;
        /**
         * Null, not empty, when the Guide key is absent.
         */
        @SerializedName("Guide")
        public List<GuideItem> Guide;
    }

    public static class GuideItem implements Serializable {
        @SerializedName("Title")
        public String Title;
        /**
         * OriginalAirdate is a String here, while HDHRRecordingDetails stores it as a long.
         */
        @SerializedName("OriginalAirdate")
        public String OriginalAirdate;
        @SerializedName("ImageURL")
        public String ImageURL;
        @SerializedName("EpisodeNumber")
        public String EpisodeNumber;
        @SerializedName("EpisodeTitle")
        public String EpisodeTitle;
        @SerializedName("SeriesID")
        public String SeriesID;
        @SerializedName("Synopsis")
        public String Synopsis;
        /**
         * Long fields: a JSON number with a fractional part, such as 1.5, fails to parse here.
         */
        @SerializedName("EndTime")
        public long EndTime;
        @SerializedName("StartTime")
        public long StartTime;
    }

    public static class JellyfinCollections implements Serializable {
        /**
         * Gson turns the JSON string into a UUID, and text not in UUID form fails the parse; the
         * keys id and name are lower-case while ItemCount is not.
         */
        @SerializedName("id")
        public UUID id;
        @SerializedName("ItemCount")
        public int ItemCount;
        @SerializedName("name")
        public String name;
    }
    /**
     * Same shape as HdHomeRunLineup, but the guide number and name arrive as ChannelNumber and
     * ChannelName, and ChannelGUID is added.
     */
    public static class JellyfinLineup implements Serializable {

        @SerializedName("URL")
        public String URL;
        @SerializedName("ChannelNumber")
        public String ChannelNumber;
        @SerializedName("ChannelName")
        public String ChannelName;
        @SerializedName("VideoCodec")
        public String VideoCodec;
        @SerializedName("AudioCodec")
        public String AudioCodec;
        @SerializedName("HD")
        public int HD;
        @SerializedName("Group")
        public String Group;
        @SerializedName("ChannelLogo")
        public String ChannelLogo;
        @SerializedName("EpgId")
        public String EpgId;
        @SerializedName("ChannelGUID")
        public String ChannelGUID;
    }

}
