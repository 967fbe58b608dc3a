package app.playlist;

import java.util.Comparator;

// Orders String elements case-insensitively
public final class CaseInsensitiveComparator implements Comparator {
    /**
     * Both arguments must be non-null Strings. Other types throw ClassCastException, and null
     * throws NullPointerException.
     */
    public int compare(Object o1, Object o2) {
        String first = (String)o1;
        String second = (String)o2;
        return first.compareToIgnoreCase( second );
    }
}
