package com.solrorio.tuner.model;

import com.solrorio.tuner.model.pojo.VodInfoPojo;

import hc.b_2;

/**
 * getInfo returns null until info is set or filled in.
 */
public class VodInfo {

    @b_2("info")
    private VodInfoPojo info;

    public VodInfoPojo getInfo() {
        return info;
    }

    public void setInfo(VodInfoPojo info) {
        this.info = info;
    }
}
