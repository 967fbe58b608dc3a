package com.solrorio.tuner.model;

import java.io.Serializable;
import java.util.Comparator;

public class XMLChannel
        implements Serializable
{
    /**
     * Changing this value makes previously serialized channels unreadable; it matches TvChannel's
     * number.
     */
    private static final long serialVersionUID = 4037760608294286048L;
    /**
     * Compares upper-cased names, so "abc" and "ABC" tie. A null display name throws.
     */
    public static Comparator<XMLChannel> DisplayNameComparator = new Comparator<XMLChannel>() {
        @Override
        public int compare(XMLChannel o1, XMLChannel o2) {
            return o1.getDisplayName().toUpperCase().compareTo(o2.getDisplayName().toUpperCase());
        }
    };
    /**
     * Orders by id with case-sensitive comparison; a null id throws.
     */
    public static Comparator<XMLChannel> EpgIdComparator = new Comparator<XMLChannel>() {
        @Override
        public int compare(XMLChannel o1, XMLChannel o2) {
            return o1.getId().compareTo(o2.getId());
        }
    };
    private String displayName;
    private String id;
    private String icon;

    public XMLChannel(String id, String display_name, String icon)
    {
        this.id = id;
        this.displayName = display_name;
        this.icon = icon;
    }


    public String getDisplayName() {
        return displayName;
    }

    /**
     * Depends only on id, so a renamed channel keeps its value. Throws when id is null.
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

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "XMLChannel [id=" + this.id + ", displayName=" + this.displayName + "]";
    }
}
