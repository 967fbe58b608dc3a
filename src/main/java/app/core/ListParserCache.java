/*
 * parseList looks up the raw string first, then its sorted, deduplicated form from splitCsv, and
 * stores the parsed list under both keys so later lookups are a single map hit. joinIds turns a
 * list back into that sorted form. All cache access is synchronized on the shared instance.
 */
package app.core;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.common.collect.ImmutableList;

import app.memory.MemoryTrimListener;

import android.media.tv.TvContentRating;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Caches the lists parsed from comma-separated ids, keyed by the raw string and by its
 * sorted form. The cache is cleared when memory is trimmed.
 */
public final class ListParserCache implements MemoryTrimListener {

    public static final ListParserCache INSTANCE = new ListParserCache();
    public final ArrayMap<String, ImmutableList<TvContentRating>> cache = new ArrayMap<>();

    /**
     * Input a comma-separated string, and do some basic string work to return a (likely) sorted list
     * of items in the list. Duplicates will be dropped.
     */

    public static Set<String> splitCsv(String csv) {

        // Whitespace around commas is removed but not at the ends of the string; split also drops
        // trailing empty parts, so "," gives length 0 and an empty set.
        String[] parts = csv.split("\\s*,\\s*");
        switch (parts.length) {
            case 0:
                return Collections.emptySet();
            case 1:
                return Collections.singleton(parts[0]);
            // Example: "b , a,b" splits into b, a, b and becomes the sorted set a, b.
            default:
                TreeSet<String> output = new TreeSet<>(); // sorted
                Collections.addAll(output, parts);
                return output;
        }
    }

    /**
     * Parse a comma-separated list into a sorted list.
     * Multiple different lists with duplicate components that switch order around will share
     * ImmutableList instances.
     */
    public synchronized ImmutableList<TvContentRating> parseList(String rawProperty) {
        if (TextUtils.isEmpty(rawProperty)) {
            return ImmutableList.of();
        }
        if (cache.containsKey(rawProperty)) {
            return cache.get(rawProperty);
        }
        ImmutableList<TvContentRating> list;
        // Canonical key: "b, a" and "a,b" both become "a,b", so they share one list.
        final String trimmed = TextUtils.join(",", splitCsv(rawProperty));
        if (cache.containsKey(trimmed)) {
            list = cache.get(trimmed);

        } else {
            if (TextUtils.isEmpty(rawProperty)) {
                list = ImmutableList.of();
            } else {
                Set<String> mappings = splitCsv(rawProperty);
                ImmutableList.Builder<TvContentRating> blist = ImmutableList.builder();

                for (String id : mappings) {
                    try {
                        // unflattenFromString throws IllegalArgumentException for malformed ids,
                        // which are left out, so the list can be shorter than the id set.
                        blist.add(TvContentRating.unflattenFromString(id));
                    } catch (IllegalArgumentException ignored) {
                        // malformed entries are skipped
                    }
                }
                list = blist.build();
            }
            cache.put(trimmed, list);
        }
        // A raw spelling that differs from the canonical key gets its own entry, so the next call
        // with the same text skips splitting.
        if (!trimmed.equals(rawProperty)) {
            // Also cache under the raw key.
            cache.put(rawProperty, list);
        }

        return list;
    }

    /**
     * Builds an ordered string from a list.
     *
     * @param list list to generate string ids from
     * @return null if input is null, and then the ids of provided items sorted.
     */
    public static String joinIds(ImmutableList<TvContentRating> list) {
        if (list == null) {
            return null;
        }
        // The TreeSet sorts and removes duplicates, giving the same form as parseList's canonical
        // keys; an empty list gives an empty string.
        Set<String> ids = new TreeSet<>();

        for (TvContentRating event: list){
            ids.add(event.flattenToString());
        }


        return TextUtils.join(",", ids);
    }

    public static ListParserCache getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void performTrimMemory(int level) {
        // Every level clears the whole cache; lists already handed out stay valid because they are
        // immutable.
        cache.clear();
    }
}
