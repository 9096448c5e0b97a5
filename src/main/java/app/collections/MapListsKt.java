/*
 * Puts a new empty ArrayList under key in any Map, replacing any earlier value, and returns it.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Map;

public final class MapListsKt {
    public static ArrayList putNewList(Map map, Object key) {
        ArrayList value = new ArrayList();
        map.put(key, value);
        return value;
    }
}
