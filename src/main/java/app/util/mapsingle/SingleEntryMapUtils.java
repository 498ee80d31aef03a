/*
 * Wraps one key-value pair as an entry and passes it to MapBuilder.ofEntries, returning a raw Map.
 */
package app.util.mapsingle;

import java.util.AbstractMap;
import java.util.Map;

import app.util.map.MapBuilder;

public final class SingleEntryMapUtils {

    public static Map mapOf(Object k1, Object v1) {
        return MapBuilder.ofEntries(new Map.Entry[]{
                new AbstractMap.SimpleEntry<>(k1, v1)
        });
    }


}
