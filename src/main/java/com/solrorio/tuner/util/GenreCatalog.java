/*
 * Static genre table. genreKeys lines up the stored keys with the resource labels by index;
 * normalize turns a free-form label into one of TvConfig.genres; registerGenre records the raw
 * label and returns its key.
 */
package com.solrorio.tuner.util;

import android.content.Context;

import com.solrorio.tv.R;

import java.util.HashSet;
import java.util.Set;

import app.config.TvConfig;

/**
 * The channel genres: display labels from R.array.genre_labels (entry 0 is "All channels") and
 * the stored genre keys at the same positions (entry 0 has none; the others are TvConfig.genres).
 */
public final class GenreCatalog {

    /**
     * One longer than TvConfig.genres, so index 0, left null, lines up with the "All channels"
     * label.
     */
    public static final String[] genreKeys = new String[TvConfig.genres.length + 1];

    /** Labels that setup screens have handed in as genres. */
    public static final Set<String> registeredGenres = new HashSet<>();

    static {
        // Copies the keys in from index 1; with three genres, genreKeys is {null, g0, g1, g2}.
        System.arraycopy(TvConfig.genres, 0, genreKeys, 1, TvConfig.genres.length);
    }

    private GenreCatalog() {
    }

    /** The genre labels, "All channels" first. */
    public static String[] getGenres(Context context) {
        return context.getResources().getStringArray(R.array.genre_labels);
    }

    public static String[] loadGenres(Context context) {
        return getGenres(context);
    }

    public static String[] getGroupNames(Context context) {
        return getGenres(context);
    }

    /** The genre key for a label (matched ignoring case), or null. */
    public static String normalize(String label) {
        if (label == null) {
            return null;
        }
        // Trims, upper-cases, and turns / and spaces into _; for example, " news/weather " becomes
        // NEWS_WEATHER.
        String key = label.trim().toUpperCase().replace('/', '_').replace(' ', '_');
        for (String genre : TvConfig.genres) {
            // The second test ignores underscores on both sides, so a key matches with or without
            // them; the first matching genre wins.
            if (genre.equals(key) || genre.replace("_", "").equals(key.replace("_", ""))) {
                return genre;
            }
        }
        return null;
    }

    /** Remembers label as a genre in use; returns its key, or null. */
    public static String registerGenre(String label) {
        if (label != null) {
            // The raw label is stored rather than its key, and the set drops duplicates.
            registeredGenres.add(label);
        }
        return normalize(label);
    }
}
