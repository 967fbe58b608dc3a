/*
 * Shifts a Date by the default time zone's offset at that instant, which undoes a parse that read
 * UTC wall time as local time.
 */
package utils;

import android.util.Log;

import java.util.Date;
import java.util.TimeZone;

/**
 * Converts times that a server gives in UTC without a zone and that were parsed as local wall
 * time (e.g. Jellyfin's "2024-05-01T18:00") into the real instant.
 */
public final class DateConverter {
    private static final String TAG = "DateConverter";

    private DateConverter() {
    }

    /** The instant of the UTC wall time that date holds as local time. */
    public static Date convert(Date date) {
        long local = date.getTime();
        // For example, in a zone at UTC+2, 18:00 read as local time is 16:00 UTC; adding 2 hours
        // gives 18:00 UTC.
        return new Date(local + TimeZone.getDefault().getOffset(local));
    }

    public static void logDate(Date date) {
        Log.d(TAG, "local " + date + " -> utc " + convert(date).getTime());
    }
}
