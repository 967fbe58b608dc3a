/*
 * Returns a new builder holding the value and then the separator, e.g. "key" and "=" give "key=",
 * for the caller to append the rest.
 */
package text;

/** String-building helper: a builder that starts with a value and a separator, for callers that append the rest. */
public final class Strings {

    private Strings() {
    }

    public static StringBuilder builderOf(String value, String separator) {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        sb.append(separator);
        return sb;
    }
}
