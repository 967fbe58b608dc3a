package com.solrorio.tuner.model;

import com.solrorio.tuner.model.pojo.VodInfoPojo;

import com.google.gson.annotations.SerializedName;

/**
 * getInfo returns null until info is set or filled in.
 */
public class VodInfo {

    @SerializedName("info")
    private VodInfoPojo info;

    public VodInfoPojo getInfo() {
        return info;
    }

    public void setInfo(VodInfoPojo info) {
        this.info = info;
    }
}
