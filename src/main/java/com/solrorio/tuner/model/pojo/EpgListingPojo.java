/*
 * Gson-mapped guide listing whose fields are read-only after parsing and kept as sent. Texts stay
 * encoded and times stay strings, so decoding and date parsing fall to the caller. Only
 * getHasArchive changes what it returns, turning a missing flag into 0.
 */
package com.solrorio.tuner.model.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One guide listing of the Xtream panel. Title and description arrive Base64-encoded; start and
 * end are "yyyy-MM-dd HH:mm:ss" texts; hasArchive is 1 when the program can be played back.
 */
public class EpgListingPojo {
    @SerializedName("id")
    private String id;

    @SerializedName("epg_id")
    private String epgId;

    @SerializedName("title")
    private String title;

    @SerializedName("lang")
    private String lang;

    @SerializedName("start")
    private String start;

    @SerializedName("end")
    private String end;

    @SerializedName("description")
    private String description;

    @SerializedName("channel_id")
    private String channelId;

    /**
     * Kept as a string, so callers parse it to a number; a missing key leaves it null.
     */
    @SerializedName("start_timestamp")
    private String startTimestamp;

    @SerializedName("stop_timestamp")
    private String stopTimestamp;

    /**
     * Boxed, so a missing now_playing stays null; getNowPlaying returns it unchanged, unlike
     * getHasArchive.
     */
    @SerializedName("now_playing")
    private Integer nowPlaying;

    @SerializedName("has_archive")
    private Integer hasArchive;

    public String getId() {
        return id;
    }

    public String getEpgId() {
        return epgId;
    }

    public String getTitle() {
        return title;
    }

    public String getLang() {
        return lang;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getDescription() {
        return description;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public String getStopTimestamp() {
        return stopTimestamp;
    }

    public Integer getNowPlaying() {
        return nowPlaying;
    }

    /** 1 when the program is in the archive; 0 when the panel sends none. */
    public Integer getHasArchive() {
        // Mapping null to 0 lets callers compare with 1 without a null check; for example, a
        // listing with no has_archive key reports 0.
        return hasArchive == null ? 0 : hasArchive;
    }
}
