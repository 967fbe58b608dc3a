package com.solrorio.tuner.model;

import java.io.Serializable;
import java.util.Comparator;

public class TvChannel
    implements Serializable
{
    /**
     * Changing this value makes previously serialized channels unreadable. XMLChannel uses the
     * same number.
     */
    private static final long serialVersionUID = 4037760608294286048L;
    /**
     * Compares upper-cased display names, so "abc" and "ABC" tie. A null display name throws.
     */
    public static Comparator<TvChannel> DisplayNameComparator = new Comparator<TvChannel>() {
        @Override
        public int compare(TvChannel o1, TvChannel o2) {
            return o1.getDisplayName().toUpperCase().compareTo(o2.getDisplayName().toUpperCase());
        }
    };
    /**
     * Orders by id with case-sensitive comparison and throws if either id is null.
     */
    public static Comparator<TvChannel> EpgIdComparator = new Comparator<TvChannel>() {
        @Override
        public int compare(TvChannel o1, TvChannel o2) {
            return o1.getId().compareTo(o2.getId());
        }
    };
    private String displayName;
    private String id;
    private String genres;
    private String icon;
    private String path;
    private String displayNumber;
    private boolean isFavorite;

    /**
     * Fields not passed to a constructor, such as path and genres here, start null.
     */
    public TvChannel(String id, String display_name, String icon)
    {
        this.id = id;
        this.displayName = display_name;
        this.icon = icon;
    }

    public TvChannel(String id, String display_name, String display_number, String icon)
    {
        this.id = id;
        this.displayName = display_name;
        this.displayNumber = display_number;
        this.icon = icon;
    }

    public TvChannel(String id, String display_name, String display_number, String icon, String path)
    {
        this.id = id;
        this.displayName = display_name;
        this.displayNumber = display_number;
        this.icon = icon;
        this.path = path;
    }

    public TvChannel(String id, String display_name, String display_number, String icon, String path, String genres) {
        this.id = id;
        this.displayName = display_name;
        this.displayNumber = display_number;
        this.icon = icon;
        this.path = path;
        this.genres = genres;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getGenres() {
        return genres;
    }

    /**
     * Depends only on id, so channels with equal ids match whatever their names. Throws when id is
     * null.
     */
    public int getHashCode() {
        return this.id.hashCode();
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayNumber(String number) {
        this.displayNumber = number;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Includes only the id and display name.
     */
    @Override
    public String toString() {
        return "TvChannel [id=" + this.id + ", displayName=" + this.displayName + "]";
    }
}
