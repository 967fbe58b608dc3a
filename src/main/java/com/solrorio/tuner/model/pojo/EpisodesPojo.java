/*
 * Holds the episode list that Gson reads from the JSON key "1"; other keys are ignored and the
 * list stays null when "1" is absent.
 */
package com.solrorio.tuner.model.pojo;

import com.solrorio.tuner.model.EpisodeDetails;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EpisodesPojo {

    @SerializedName("1")
    public List<EpisodeDetails> episodeDetailList = null;

    public List<EpisodeDetails> getEpisodeDetailList() {
        return episodeDetailList;
    }

    public void setEpisodeDetailList(List<EpisodeDetails> episodeDetailList) {
        this.episodeDetailList = episodeDetailList;
    }

}
