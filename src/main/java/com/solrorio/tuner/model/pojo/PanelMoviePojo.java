/*
 * Same layout as PanelLivePojo, used for both the movie and series category lists; parent_id is
 * text inside and an Integer outside.
 */
package com.solrorio.tuner.model.pojo;

import com.google.gson.annotations.SerializedName;

public class PanelMoviePojo {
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
     * Integer.valueOf runs on each call, so "0" returns 0 and an absent parent_id throws
     * NumberFormatException.
     */
    public Integer getParentId() {
        return Integer.valueOf(parentId);
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setParentId(Integer parentId) {
        this.parentId = String.valueOf(parentId);
    }
}
