/*
 * Gson-mapped movie details, Serializable so they can be passed whole. The app can overwrite the
 * name, image, genre and plot after parsing; the cover, trailer and backdrops are read-only.
 */
package com.solrorio.tuner.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/** The "info" part of a movie's details from the Xtream panel (get_vod_info). */
public class VodInfoPojo implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("movie_image")
    private String movieImage;

    /**
     * The JSON key cover_big is read into coverImage, so the getter's name differs from the key.
     */
    @SerializedName("cover_big")
    private String coverImage;

    @SerializedName("genre")
    private String genre;

    @SerializedName("plot")
    private String plot;

    /**
     * Holds the youtube_trailer value exactly as sent; nothing here builds a link from it.
     */
    @SerializedName("youtube_trailer")
    private String youtube;

    /**
     * A JSON array of strings that is null when the key is absent, so check it before reading an
     * entry.
     */
    @SerializedName("backdrop_path")
    private List<String> backdropPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMovieImage() {
        return movieImage;
    }

    public void setMovieImage(String movieImage) {
        this.movieImage = movieImage;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getYoutube() {
        return youtube;
    }

    public List<String> getBackdropPath() {
        return backdropPath;
    }
}
