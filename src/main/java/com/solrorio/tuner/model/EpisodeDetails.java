/*
 * Gson-mapped holder for one episode: the JSON keys are bound by @SerializedName, while seriesId
 * and categoryId are filled through their setters. It is Serializable so it can be passed whole,
 * which also requires a non-null EpisodeInfo to be Serializable. setMovieImage is the only method
 * that creates the nested info object.
 */
package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One episode of a series as the Xtream panel lists it under a season (get_series_info), or as
 * built from a portal's series list. seriesId and categoryId are set by the app only.
 */
public class EpisodeDetails implements Serializable {

    @SerializedName("id")
    private String id;

    /**
     * Kept as the text the panel sends, so ordering by number needs parsing first; as strings,
     * "10" sorts before "2".
     */
    @SerializedName("episode_num")
    private String episodeNumber;

    @SerializedName("title")
    private String title;

    @SerializedName("container_extension")
    private String containerExtension;

    @SerializedName("info")
    private EpisodeInfo episodeInfo;

    @SerializedName("custom_sid")
    private String customSid;

    @SerializedName("added")
    private String added;

    /**
     * Boxed, so a missing season key stays null rather than 0; callers that unbox it must check
     * for null first.
     */
    @SerializedName("season")
    private Integer seasonNumber;

    @SerializedName("direct_source")
    private String directSource;

    private String seriesId;

    private String categoryId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEpisodeNumber() {
        return episodeNumber;
    }

    public void setEpisodeNumber(String episodeNumber) {
        this.episodeNumber = episodeNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public EpisodeInfo getEpisodeInfo() {
        return episodeInfo;
    }

    public String getCustomSid() {
        return customSid;
    }

    public String getAdded() {
        return added;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public String getDirectSource() {
        return directSource;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /** Sets the image of the episode's info, creating the info when there is none. */
    public void setMovieImage(String movieImage) {
        // Without this, an episode parsed with no info key would throw on the next line; an
        // existing info object keeps its other fields and only its image changes.
        if (episodeInfo == null) {
            episodeInfo = new EpisodeInfo();
        }
        episodeInfo.setMovieImage(movieImage);
    }
}
