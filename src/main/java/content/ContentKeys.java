/*
 * Plain string concatenation for keys and messages, with no separator or escaping.
 */
package content;

/**
 * String joins used as keys and messages: a content key is its link followed by its title (the
 * same key ContentMerger hashes), an error text its code followed by its message.
 */
public final class ContentKeys {

    private ContentKeys() {
    }

    public static String buildKey(String link, String title) {
        // Without a separator, different pairs can give the same key: "a" + "bc" equals "ab" +
        // "c". A null part becomes "null".
        return link + title;
    }

    public static String join(Object first, Object second) {
        // String.valueOf turns a null first part into "null".
        return String.valueOf(first) + second;
    }
}
