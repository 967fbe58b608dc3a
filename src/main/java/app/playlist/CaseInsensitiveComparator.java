/*
 * Raw Comparator that casts both arguments to String and compares them ignoring case.
 */
package app.playlist;

import java.util.Comparator;

// Orders String elements case-insensitively
public final class CaseInsensitiveComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		// A non-String element throws ClassCastException here.
		return ((String) o1).compareToIgnoreCase((String) o2);
	}
}
