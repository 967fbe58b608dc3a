/*
 * Gson-mapped root of an account answer that exposes three nested parts, read-only. Nothing here
 * fills or checks them, so every getter can return null.
 */
package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;
import com.solrorio.tuner.model.pojo.PanelUserInfoPojo;

import java.util.Map;

/**
 * The account answer of an Xtream panel (player_api.php / panel_api.php): the user's account,
 * the server's address and, from panel_api.php, the live channels keyed by stream id. Each part
 * is null when the panel leaves it out.
 */
public class XtreamPanelAPI {

    @SerializedName("user_info")
    private PanelUserInfoPojo userInfo;

    @SerializedName("server_info")
    private Server_Info serverInfo;

    /**
     * Each property name of the JSON object becomes a string key, and each value is parsed as one
     * LiveStreams.
     */
    @SerializedName("available_channels")
    private Map<String, LiveStreams> availableChannels;

    public PanelUserInfoPojo getUserInfo() {
        return userInfo;
    }

    public Server_Info getServerInfo() {
        return serverInfo;
    }

    public Map<String, LiveStreams> getAvailableChannels() {
        return availableChannels;
    }
}
