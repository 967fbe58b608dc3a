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


}
