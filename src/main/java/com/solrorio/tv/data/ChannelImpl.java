package com.solrorio.tv.data;

import android.content.Context;

import com.solrorio.tv.util.Preferences;

import java.util.Comparator;

/** Channel helpers of the Live TV lists. */
public final class ChannelImpl {
    private ChannelImpl() {
    }

    /**
     * Orders channels by display number (numerically by each dot-separated part, e.g. 2 before
     * 10 and 5.1 before 5.2), then by name; channels without a number come last.
     */
    public static final class DefaultComparator implements Comparator<Channel> {
        public final Context context;
        public final Preferences preferences;

        public DefaultComparator(Context context, Preferences preferences) {
            this.context = context;
            this.preferences = preferences;
        }

        @Override
        public int compare(Channel lhs, Channel rhs) {
            int result = compareNumbers(lhs.getDisplayNumber(), rhs.getDisplayNumber());
            if (result != 0) {
                return result;
            }
            String l = lhs.getDisplayName() == null ? "" : lhs.getDisplayName();
            String r = rhs.getDisplayName() == null ? "" : rhs.getDisplayName();
            return l.compareToIgnoreCase(r);
        }

        public static int compareNumbers(String lhs, String rhs) {
            if (lhs == null || rhs == null) {
                return lhs == null ? (rhs == null ? 0 : 1) : -1;
            }
            String[] l = lhs.split("[.\\-]");
            String[] r = rhs.split("[.\\-]");
            for (int i = 0; i < Math.min(l.length, r.length); i++) {
                int c;
                try {
                    c = Long.compare(Long.parseLong(l[i].trim()), Long.parseLong(r[i].trim()));
                } catch (NumberFormatException e) {
                    c = l[i].compareTo(r[i]);
                }
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(l.length, r.length);
        }
    }
}
