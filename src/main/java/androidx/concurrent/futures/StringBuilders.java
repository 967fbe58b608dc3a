/*
 * Starts a StringBuilder with five parts in a row, so callers can keep appending and call toString
 * themselves.
 */
package androidx.concurrent.futures;

/**
 * The app's own string-building helper (an outlined StringBuilder chain), not a class of the
 * concurrent-futures library.
 */
public final class StringBuilders {

    private StringBuilders() {
    }

    /**
     * Starts a builder with the five parts appended in order; the caller appends the rest.
     */
    public static StringBuilder startWith(String s1, String s2, String s3, String s4, String s5) {
        // Each part goes through append(String), so a null part adds the text "null" instead of
        // failing.
        StringBuilder sb = new StringBuilder();
        sb.append(s1);
        sb.append(s2);
        sb.append(s3);
        sb.append(s4);
        sb.append(s5);
        return sb;
    }
}
