/*
 * Passes a map entry only when its key is not a key of the held map. Values are ignored, so
 * entries differing only in value are treated alike.
 */
package app.recording;

import java.util.Map;
import java.util.function.Predicate;

public final class MapKeyExclusionFilter implements Predicate<Map.Entry<String, ? extends Object>> {
    public final Map<String, ? extends Object> map;

    public MapKeyExclusionFilter(Map<String, ? extends Object> map) {
        this.map = map;
    }

    @Override
    public boolean test(Map.Entry<String, ? extends Object> entry) {
        return !map.containsKey(entry.getKey());
    }
}
