package com.solrorio.tuner.model.pojo;

import com.solrorio.tuner.model.EpisodeDetails;

import hc.b_2;

import java.util.List;

public class EpisodesPojo {

    /**
     * The key is "1", not the field name. The list stays null, not empty, when it is never set.
     */
    @b_2("1")
    public List<EpisodeDetails> episodeDetailList = null;

    public List<EpisodeDetails> getEpisodeDetailList() {
        return episodeDetailList;
    }

    public void setEpisodeDetailList(List<EpisodeDetails> episodeDetailList) {
        this.episodeDetailList = episodeDetailList;
    }

}
