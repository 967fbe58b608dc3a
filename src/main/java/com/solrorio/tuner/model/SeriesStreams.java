package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Series data whose numeric ids are kept as strings and parsed when read.
 */
public class SeriesStreams implements Serializable {

    public SeriesStreams() {

    }

    @SerializedName("num")
    public String num;

    @SerializedName("name")
    public String name;

    /**
     * Declared as Object, so it holds whatever type is supplied; callers must check the type
     * before use.
     */
    @SerializedName("stream_type")
    public Object streamType;

    @SerializedName("series_id")
    public String seriesId;

    @SerializedName("cover")
    public String cover;

    @SerializedName("plot")
    public String plot;

    @SerializedName("cast")
    public String cast;

    @SerializedName("director")
    public String director;

    @SerializedName("genre")
    public String genre;

    @SerializedName("releaseDate")
    public String releaseDate;

    @SerializedName("last_modified")
    public String lastModified;

    @SerializedName("rating")
    public String rating;

    @SerializedName("category_id")
    public String categoryId;

    @SerializedName("youtube_trailer")
    public String youtube_trailer;

    /**
     * Filled from the backdrop_path list when present, otherwise null.
     */
    @SerializedName("backdrop_path")
    public ArrayList<String> backdropPath = null;

    /**
     * Throws NumberFormatException when num is null or not a whole number, for example "12a".
     */
    public Integer getNum() {
        return Integer.valueOf(num);
    }

    public String getName() {
        return name;
    }

    public Object getStreamType() {
        return streamType;
    }

    public Integer getSeriesId() {
        // A missing id is replaced with "-1" and written back, so this getter changes the field.
        if(seriesId == null) {
            seriesId = "-1";
        }
        return Integer.valueOf(seriesId);
    }

    public String getYoutube() {
        return youtube_trailer;
    }

    public String getCover() {
        return cover;
    }

    public String getPlot() {
        return plot;
    }

    public String getCast() {
        return cast;
    }

    public String getDirector() {
        return director;
    }

    public String getGenre() {
        return genre;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getRating() {
        return rating;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public ArrayList<String> getBackdropPath() {
        return backdropPath;
    }


    /**
     * A null argument is stored as the text "null", which getNum then cannot parse.
     */
    public void setNum(Integer num) {
        this.num = String.valueOf(num);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreamType(Object streamType) {
        this.streamType = streamType;
    }

    public void setSeriesId(Integer series_id) {
        this.seriesId = String.valueOf(series_id);
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setLastModified(String last_modified) {
        this.lastModified = last_modified;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setCategoryId(String category_id) {
        this.categoryId = category_id;
    }

    public void setYoutube(String youtube) {
        // Null and empty input both become "", so after this call getYoutube does not return null.
        if(youtube == null || youtube.equals("")) {
            this.youtube_trailer = "";
        } else {
            this.youtube_trailer = youtube;
        }
    }

    public void setBackdropPath(ArrayList<String> backdrop_path) {
        this.backdropPath = backdrop_path;
    }
}
