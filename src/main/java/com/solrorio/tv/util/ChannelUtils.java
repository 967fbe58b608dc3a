/*
 * Static helpers for Live TV. They save and read the last watched channel URI in the default
 * shared preferences, start MainActivity on a channel, and format times in the device's locale and
 * time zone. The saved value is the URI's string form, and getLastWatchedChannelUri parses it
 * back.
 */
package com.solrorio.tv.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.solrorio.tv.MainActivity;
import com.solrorio.tv.data.Channel;

import java.util.Calendar;
import java.util.Date;

/** Live TV helpers: the last watched channel, launching a channel and time formatting. */
public final class ChannelUtils {
    /** Default shared preferences key of the last watched channel's URI (SelectInputActivity reads it). */
    public static final String PREF_LAST_WATCHED_CHANNEL_URI = "last_watched_channel_uri";

    /** Set once the class is initialised; reading it makes sure of that. */
    public static int state = 1;

    private ChannelUtils() {
    }

    public static void saveLastWatchedChannel(Context context, Channel channel) {
        // A missing channel or URI is ignored, so the saved value stays as it was.
        if (channel == null || channel.getUri() == null) {
            return;
        }
        saveLastWatchedChannelUri(context, channel.getUri());
    }

    public static void saveLastWatchedChannelUri(Context context, Uri uri) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes in the background, so a read right after it in the same process still sees
        // the new value from memory.
        prefs.edit().putString(PREF_LAST_WATCHED_CHANNEL_URI, uri.toString()).apply();
    }

    public static Uri getLastWatchedChannelUri(Context context) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_LAST_WATCHED_CHANNEL_URI, null);
        // Null when nothing has been saved yet.
        return uri == null ? null : Uri.parse(uri);
    }

    /** Opens the Live TV screen on the channel. */
    public static void launchChannel(Context context, Channel channel) {
        // The channel URI is the data of an explicit intent to MainActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, channel.getUri(), context, MainActivity.class);
        // NEW_TASK lets this start from a context that is not an activity. setFlags replaces any
        // flags already set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The time of day, or with showDate also the date, e.g. "Mon, Jan 5, 8:30 PM". */
    public static String formatTime(long timeMs, boolean showDate) {
        return toDateTimeString(timeMs, showDate);
    }

    public static String toDateTimeString(long timeMs, boolean showDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        // Uses a MEDIUM date with a SHORT time, or a SHORT time alone, in the default locale and
        // time zone of the Calendar.
        java.text.DateFormat format = showDate
                ? java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                : java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        return format.format(calendar.getTime());
    }

    /**
     * The Calendar uses the default time zone and locale.
     */
    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
