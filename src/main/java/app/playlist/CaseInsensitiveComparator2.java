/*
 * Orders two objects alphabetically while ignoring case, by casting both to String; a non-String
 * argument throws ClassCastException.
 */
package app.playlist;

import java.util.Comparator;

public final class CaseInsensitiveComparator2 implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        return ((String) o1).compareToIgnoreCase(
                ((String) o2));
    }
}
