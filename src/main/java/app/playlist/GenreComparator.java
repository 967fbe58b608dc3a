/*
 * Orders genre titles alphabetically, ignoring case; a null first title throws.
 */
package app.playlist;

import java.util.Comparator;

public final class GenreComparator implements Comparator<String>
{
    @Override
    public int compare(String one, String two)
    {
        return one.compareToIgnoreCase(two);
    }
}
