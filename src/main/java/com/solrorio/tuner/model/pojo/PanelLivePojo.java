/*
 * Category record for live entries; parent_id is kept as text but read and written as an Integer.
 */
package com.solrorio.tuner.model.pojo;

import com.google.gson.annotations.SerializedName;

public class PanelLivePojo {
    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("category_name")
    private String categoryName;

    @SerializedName("parent_id")
    private String parentId;

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Parses on each call: "12" gives 12, while null or non-numeric text throws
     * NumberFormatException.
     */
    public Integer getParentId() {
        return Integer.valueOf(parentId);
    }

    public void setCategoryId(String s) {
        this.categoryId = s;
    }

    public void setCategoryName(String s) {
        this.categoryName = s;
    }

    /**
     * A null argument is stored as the text "null", which getParentId then cannot parse.
     */
    public void setParentId(Integer i) {
        this.parentId = String.valueOf(i);
    }
}
