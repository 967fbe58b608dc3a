package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Java serialization of this object succeeds only if the EpisodeDetails, SeriesStreams and
 * SeasonsDetail values it holds are serializable.
 */
public class SeasonsEpisodes implements Serializable {

    /**
     * Episodes are grouped under string keys. The map is null until it is set.
     */
    @SerializedName("episodes")
    public Map<String, List<EpisodeDetails>> episodes;

    @SerializedName("info")
    public SeriesStreams info;

    @SerializedName("seasons")
    public List<SeasonsDetail> seasons;


    public Map<String, List<EpisodeDetails>> getEpisodes() {
        return episodes;
    }

    public SeriesStreams getInfo() {
        return info;
    }

    public List<SeasonsDetail> getSeasons() {
        return seasons;
    }

    public void setEpisodes(Map<String, List<EpisodeDetails>> episodes) {
        this.episodes = episodes;
    }

    public void setInfo(SeriesStreams info) {
        this.info = info;
    }

    public void setSeasons(List<SeasonsDetail> seasons) {
        this.seasons = seasons;
    }

}
