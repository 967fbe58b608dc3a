/*
 * Normalises text from outside before display or playlist output: escape builds on parse, and
 * normalize returns exactly what escape returns.
 */
package app.keys;

import android.text.Html;

/**
 * Cleans names, titles and descriptions that come from servers and playlists: HTML entities are
 * decoded, control characters and repeated blanks become one space, and the ends are trimmed.
 */
public final class GenreParser {

    private GenreParser() {
    }

    /** The cleaned text; "" for null. */
    public static String parse(String text) {
        if (text == null) return "";
        String s = text;
        // HTML entities all begin with '&', so text without one skips the decoding step.
        if (s.indexOf('&') >= 0) {
            s = Html.fromHtml(s).toString();
        }
        // Runs of control characters and whitespace become one space, so "A &amp; B\n\t C " ends
        // as "A & B C".
        return s.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    }

    /**
     * Cleaned text that fits inside a quoted attribute of an #EXTINF line: double quotes become
     * single quotes.
     */
    public static String escape(String text) {
        return parse(text).replace('"', '\'');
    }

    /** The same form as {@link #escape}, so titles stored here match those written to playlists. */
    public static String normalize(String text) {
        return escape(text);
    }
}
