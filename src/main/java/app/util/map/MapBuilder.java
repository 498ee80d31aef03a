package app.util.map;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {

    /**
     * A map of the entries in argument order; a later entry with the same key wins.
     */
    public static Map ofEntries(Map.Entry[] entries) {
        Map map = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }
}
