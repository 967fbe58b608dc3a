/*
 * Gson target for a stream's guide answer: the epg_listings array becomes a list of
 * EpgListingPojo. The field stays null when the key is absent, so callers must check it before
 * iterating.
 */
package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;
import com.solrorio.tuner.model.pojo.EpgListingPojo;

import java.util.List;

/**
 * The guide of one live stream as the Xtream panel returns it (get_simple_data_table): a list of
 * listings, null until parsed.
 */
public class LiveStreamsEpg {

    @SerializedName("epg_listings")
    private List<EpgListingPojo> epgListingPojos;

    public List<EpgListingPojo> getEpgListingPojos() {
        return epgListingPojos;
    }

    public void setEpgListingPojos(List<EpgListingPojo> epgListingPojos) {
        this.epgListingPojos = epgListingPojos;
    }
}
