/*
 * Stores a fresh empty ArrayList under key, replacing any earlier value, and returns that list.
 */
package app.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class LinkedMapsKt {
    public static ArrayList putNewList(LinkedHashMap map, Object key) {
        ArrayList value = new ArrayList();
        map.put(key, value);
        return value;
    }
}
