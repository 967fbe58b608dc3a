/*
 * Appends two strings to the given builder, changing it, and returns the whole text; e.g. a
 * builder holding "x" with "y" and "z" gives "xyz".
 */
package text;

/** String-building helper: finishes a builder with two more parts and returns the text. */
public final class ContentKeys {

    private ContentKeys() {
    }

    public static String appendAll(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }
}
