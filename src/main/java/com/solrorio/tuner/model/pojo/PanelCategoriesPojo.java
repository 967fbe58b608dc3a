/*
 * Groups the series, movie and live category lists from one JSON object; series and movie share
 * PanelMoviePojo, live uses PanelLivePojo.
 */
package com.solrorio.tuner.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PanelCategoriesPojo {

    /**
     * Each list stays null, not empty, when its key is absent, so callers check before iterating.
     */
    @SerializedName("series")
    private ArrayList<PanelMoviePojo> series = null;
    @SerializedName("movie")
    private ArrayList<PanelMoviePojo> movie = null;
    @SerializedName("live")
    private ArrayList<PanelLivePojo> live = null;

    public ArrayList<PanelLivePojo> getLive() {
        return live;
    }

    public ArrayList<PanelMoviePojo> getMovie() {
        return movie;
    }

    public ArrayList<PanelMoviePojo> getSeries() {
        return series;
    }

    public void setLive(ArrayList<PanelLivePojo> live) {
        this.live = live;
    }

    public void setMovie(ArrayList<PanelMoviePojo> movie) {
        this.movie = movie;
    }

    public void setSeries(ArrayList<PanelMoviePojo> series) {
        this.series = series;
    }
}
