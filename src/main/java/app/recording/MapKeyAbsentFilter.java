/*
 * Accepts a map entry only when the held map lacks the entry's key. Values are never compared, so
 * only key membership decides.
 */
package app.recording;

import java.util.Map;
import java.util.function.Predicate;

public final class MapKeyAbsentFilter implements Predicate<Map.Entry<String, ? extends Object>> {
    public final Map<String, ? extends Object> map;

    public MapKeyAbsentFilter(Map<String, ? extends Object> map) {
        this.map = map;
    }

    @Override
    public boolean test(Map.Entry<String, ? extends Object> entry) {
        return !map.containsKey(entry.getKey());
    }
}
