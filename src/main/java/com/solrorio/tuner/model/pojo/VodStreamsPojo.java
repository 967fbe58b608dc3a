/*
 * Gson-mapped record for one VOD stream entry, with snake_case keys mapped through
 * @SerializedName. Most values pass through unchanged, but num is stored as text and converted to
 * and from Integer in its getter and setter, and container_extension keeps whatever JSON type
 * arrives.
 */
package com.solrorio.tuner.model.pojo;

import com.google.gson.annotations.SerializedName;

public class VodStreamsPojo {
/**
 * The capitalised field name does not affect the JSON key, which the annotation fixes as num.
 */
@SerializedName("num")
    private String Num;
@SerializedName("name")
    private String name;
@SerializedName("stream_type")
    private String streamType;
@SerializedName("stream_id")
    private String streamId;
@SerializedName("stream_icon")
    private String streamIcon;
@SerializedName("rating")
    private String rating;
/**
 * rating and rating5based are both kept as text; numeric JSON values are stored as their string
 * form.
 */
@SerializedName("rating_5based")
    private String rating5based;
@SerializedName("added")
    private String added;
@SerializedName("category_id")
    private String categoryId;
/**
 * Object: Gson yields a String, a Double or a map depending on the JSON value, so check the type
 * before use.
 */
@SerializedName("container_extension")
    private Object containerExtension;
@SerializedName("custom_sid")
    private String customSid;
@SerializedName("direct_source")
    private String directSource;

    public String getAdded() {
        return added;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public Object getContainerExtension() {
        return containerExtension;
    }

    public String getCustomSid() {
        return customSid;
    }

    public String getDirectSource() {
        return directSource;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses on every call: "7" returns 7, while an absent num (null) or text such as "7.0" throws
     * NumberFormatException.
     */
    public Integer getNum() {
        return Integer.valueOf(Num);
    }

    public String getRating() {
        return rating;
    }

    public String getRating5based() {
        return rating5based;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setContainerExtension(Object containerExtension) {
        this.containerExtension = containerExtension;
    }

    public void setCustomSid(String customSid) {
        this.customSid = customSid;
    }

    public void setDirectSource(String directSource) {
        this.directSource = directSource;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * String.valueOf turns 7 into "7" and a null Integer into "null", which getNum cannot parse
     * back.
     */
    public void setNum(Integer num) {
        this.Num = String.valueOf(num);
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setRating5based(String rating5based) {
        this.rating5based = rating5based;
    }

    public void setStreamIcon(String streamIcon) {
        this.streamIcon = streamIcon;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }
}
