/*
 * Account record with snake_case keys mapped by @SerializedName and plain getters and setters.
 * Counts such as active_cons and max_connections, and the is_trial and created_at values, are held
 * as strings, so comparing them numerically needs parsing first; no value is validated.
 */
package com.solrorio.tuner.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PanelUserInfoPojo {
    @SerializedName("password")
    private String password;
    @SerializedName("username")
    private String username;
    @SerializedName("status")
    private String status;
    /**
     * Object because the value may arrive as a string, as a number (read by Gson as Double) or as
     * null; callers check the runtime type.
     */
    @SerializedName("exp_date")
    private Object expDate;
    @SerializedName("is_trial")
    private String isTrial;
    @SerializedName("active_cons")
    private String activeCons;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("max_connections")
    private String maxConnections;
    /**
     * Null rather than empty when the key is absent.
     */
    @SerializedName("allowed_output_formats")
    private List<String> allowedOutputFormats = null;
    /**
     * Boxed Integer, so an absent auth key reads as null instead of 0, and unboxing it into an int
     * then throws NullPointerException.
     */
    @SerializedName("auth")
    private Integer auth;

    public String getActiveCons() {
        return activeCons;
    }

    public List<String> getAllowedOutputFormats() {
        return allowedOutputFormats;
    }

    public Integer getAuth() {
        return auth;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Object getExpDate() {
        return expDate;
    }

    public String getIsTrial() {
        return isTrial;
    }

    public String getMaxConnections() {
        return maxConnections;
    }

    public String getPassword() {
        return password;
    }

    public String getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public void setActiveCons(String activeCons) {
        this.activeCons = activeCons;
    }

    public void setAllowedOutputFormats(List<String> allowedOutputFormats) {
        this.allowedOutputFormats = allowedOutputFormats;
    }

    public void setAuth(Integer auth) {
        this.auth = auth;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpDate(Object expDate) {
        this.expDate = expDate;
    }

    public void setIsTrial(String isTrial) {
        this.isTrial = isTrial;
    }

    public void setMaxConnections(String maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
