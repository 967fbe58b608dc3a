/*
 * Holds one content-rating system as produced by TvRatingLoader's XML parsing. It carries the
 * owning package, the system's component name, its ratings, sub-ratings and rating groups. Nested
 * Rating, SubRating and RatingGroup objects are read-only once built, and their builder classes
 * hold mutable fields for assembly. Identity depends only on packageName and componentName, so two
 * instances with different rating lists are equal and hash alike.
 */
package app.tv.rating;

import android.graphics.drawable.Drawable;

import util.SortComparator;

import java.util.ArrayList;
import java.util.List;

public final class TvInputInfo {
    public static final SortComparator SORTER = new SortComparator(2);
    public final List<String> categoryNames;
    public final String componentName;
    public final boolean enabled;
    public final String label;
    public final String packageName;
    public final List<Rating> ratings;
    public final List<RatingGroup> ratingGroups;
    public final List<SubRating> subRatings;

    public final String getComponentKey() {
        // Example: package "p" and component "c" give the key "p/c".
        return this.packageName + "/" + this.componentName;
    }

    /**
     * The lists are stored as passed rather than copied.
     */
    public TvInputInfo(String componentName, String packageName, ArrayList categoryNames, String label, ArrayList ratings, ArrayList subRatings, ArrayList ratingGroups, boolean enabled) {
        this.componentName = componentName;
        this.packageName = packageName;
        this.categoryNames = categoryNames;
        this.label = label;
        this.ratings = ratings;
        this.subRatings = subRatings;
        this.ratingGroups = ratingGroups;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean val = false;
        if (!(obj instanceof TvInputInfo)) {
            return false;
        }

        TvInputInfo tvInputInfo = (TvInputInfo) obj;
        // A null componentName or packageName on this instance throws NullPointerException.
        if (this.componentName.equals(tvInputInfo.componentName) && this.packageName.equals(tvInputInfo.packageName)) {
            val = true;
        }
        return val;
    }

    @Override
    public final int hashCode() {
        // The hash uses the same two fields as equals, so equal instances always share a hash
        // code.
        return this.packageName.hashCode() + this.componentName.hashCode() * 31;
    }

    public static final class Rating {
        public final Drawable icon;
        public final String id;
        /**
         * RatingFilter compares this number against its threshold and keeps ratings at or above
         * it.
         */
        public final int level;
        public final List<SubRating> subRatings;
        public final String summary;
        public final String title;

        public Rating(String id, String title, String summary, Drawable drawable, int level, ArrayList subRatings) {
            this.id = id;
            this.title = title;
            this.summary = summary;
            this.icon = drawable;
            this.level = level;
            this.subRatings = subRatings;
        }

        public static final class RatingBuilder {
            public String id;
            public String title;
            public String summary;
            public Drawable icon;
            public int level;
            public final ArrayList subRatings;

            public RatingBuilder(){
                // The level starts at -1 rather than 0 until a value is assigned.
                level = -1;
                subRatings = new ArrayList();
            }
        }
    }

    public static final class SubRating {
        public final String description;
        public final Drawable icon;
        /**
         * describeRating matches this id against the sub-rating ids carried by a TvContentRating.
         */
        public final String id;
        public final String name;

        public SubRating(String id, String name, String description, Drawable drawable) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.icon = drawable;
        }

        public static final class SubRatingBuilder {
            public String id;
            public String name;
            public String description;
            public Drawable icon;
        }
    }

    public static final class RatingGroup {
        public final List<Rating> ratings;

        /**
         * The list is kept as passed, without copying.
         */
        public RatingGroup(ArrayList ratings) {
            this.ratings = ratings;
        }

        public static final class RatingGroupBuilder {
            public final ArrayList items = new ArrayList();
        }
    }
}
