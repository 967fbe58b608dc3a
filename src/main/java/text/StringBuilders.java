/*
 * Returns a new builder holding the two strings in order, e.g. "a" and "b" give "ab"; a null
 * argument adds the text "null".
 */
package text;

/** String-building helper: a builder that already holds two parts, for callers that append more. */
public final class StringBuilders {

    private StringBuilders() {
    }

    public static StringBuilder concat(String first, String second) {
        StringBuilder sb = new StringBuilder();
        sb.append(first);
        sb.append(second);
        return sb;
    }
}
