/*
 * Derives a series id from a package name and a program title.
 */
package com.galmetix.media.tv.companionlibrary.model;

import java.util.Locale;

/**
 * Builds the series id of a program that has episodes but no id of its own, so that the episodes
 * of one title of one package share it.
 */
public final class SeriesIds {
    private SeriesIds() {
    }

    public static String buildSeriesId(String packageName, String title) {
        // The title is trimmed and lowercased in the root locale, so ("p", " The News ") gives
        // "p/the news".
        return (packageName == null ? "" : packageName) + "/" + title.trim().toLowerCase(Locale.ROOT);
    }
}
