/*
 * Gson-mapped record for one movie entry, with private fields tied to snake_case JSON keys by
 * @SerializedName and plain getters and setters; no value is validated or converted, so each comes
 * back exactly as parsed.
 */
package com.solrorio.tuner.model.pojo;

import com.google.gson.annotations.SerializedName;

public class MovieDataPojo {
    @SerializedName("added")
    private String added;
    @SerializedName("category_id")
    private String categoryId;
    /**
     * Typed as Object because the JSON value may vary: Gson turns a string into String, a number
     * into Double and an object into a map, so callers check the type before use.
     */
    @SerializedName("container_extension")
    private Object containerExtension;
    @SerializedName("custom_sid")
    private String customSid;
    @SerializedName("direct_source")
    private String directSource;
    @SerializedName("name")
    private String name;
    @SerializedName("stream_id")
    private String streamId;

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

    public String getStreamId() {
        return streamId;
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

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }
}
