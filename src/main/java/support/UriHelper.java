/*
 * Holds one mutable static flags value, which stays 0 unless code assigns it.
 */
package support;

/** Flags for matching stored Uri values; none are set, so values are compared as they are. */
public final class UriHelper {
    public static int flags = 0;

    private UriHelper() {
    }
}
