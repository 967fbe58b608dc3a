package com.solrorio.tuner.model;

/**
 * Every field is a String and starts null; nothing here parses or validates the values.
 */
public class LiveStreams {

    public LiveStreams() {
    }

    public String num;

    public String name;

    public String stream_type;

    public String stream_id;

    public String stream_icon;

    public String epg_channel_id;

    public String added;

    public String category_id;

    public String category_name;

    public  String series_no;

    public String live;

    public String container_extension;

    public String custom_sid;

    public String tv_archive;

    public String direct_source;

    public String tv_archive_duration;

    public String getNum() { return num; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getStreamType() { return stream_type; }

    public String getStreamId() { return stream_id; }

    public void setStreamId(String streamId) { this.stream_id = streamId; }

    public String getStreamIcon() { return stream_icon; }

    public void setStreamIcon(String streamIcon) { this.stream_icon = streamIcon; }

    public String getEpgChannelId() { return epg_channel_id; }

    public void setEpgChannelId(String epgChannelId) { this.epg_channel_id = epgChannelId; }

    public String getCategoryId() { return category_id; }

    public void setCategoryId(String categoryId) { this.category_id = categoryId; }

    public String getCategoryName() { return category_name; }

    public void setCategoryName(String categoryName) { this.category_name = categoryName; }

    /**
     * The archive flag as a number (1 when catch-up is available); null when it is missing or
     * not a number.
     */
    public Integer getTvArchive() {
        try {
            return tv_archive == null ? null : Integer.valueOf(tv_archive.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getTvArchiveDuration() { return tv_archive_duration; }

    public String getContainerExtension() { return container_extension; }
}
