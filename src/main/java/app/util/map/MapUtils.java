/*
 * Packs four key-value pairs into entries in argument order and returns whatever
 * MapBuilder.ofEntries builds from them, as a raw Map.
 */
package app.util.map;

import java.util.AbstractMap;
import java.util.Map;

public final class MapUtils {

    public static Map mapOf(Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4) {
        return MapBuilder.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry<>(k1, v1),
                new AbstractMap.SimpleEntry<>(k2, v2),
                new AbstractMap.SimpleEntry<>(k3, v3),
                new AbstractMap.SimpleEntry<>(k4, v4)
        });
    }


}
