package app.playlist;

import java.util.Comparator;

public final class CaseInsensitiveComparator implements Comparator {
	@Override
	public final int compare(Object o1, Object o2) {
		// Both arguments must be non-null Strings; anything else throws.
		return ((String) o1).compareToIgnoreCase((String) o2);
	}
}
