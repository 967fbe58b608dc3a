/*
 * Joins two strings by plain concatenation, so a null argument appears as the text "null" in the
 * result.
 */
package util;

/** String helper: a name followed by its suffix (e.g. a cache key and its index file extension). */
public final class ContentKeys {

    private ContentKeys() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
