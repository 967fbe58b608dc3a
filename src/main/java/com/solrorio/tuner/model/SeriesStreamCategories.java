/*
 * Gson-mapped series category with an id, a display name and a parent id; the app may also set the
 * id and name, but the parent id is read-only after parsing.
 */
package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;

/** One series category of the Xtream panel (get_series_categories). */
public class SeriesStreamCategories {

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("category_name")
    private String categoryName;

    /**
     * Boxed, so an absent parent_id stays null rather than 0.
     */
    @SerializedName("parent_id")
    private Integer parentId;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Integer getParentId() {
        return parentId;
    }
}
