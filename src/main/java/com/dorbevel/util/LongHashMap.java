/*
 * Boxes each long key as a Long, so keys equal in value share one HashMap entry; put, get and
 * remove give null for an absent key.
 */
package com.dorbevel.util;

import java.util.HashMap;

/**
 * A map from long keys to objects.
 */
public class LongHashMap {
    private final HashMap map = new HashMap();

    public Object put(long key, Object value) {
        return map.put(Long.valueOf(key), value);
    }

    public Object get(long key) {
        return map.get(Long.valueOf(key));
    }

    public Object remove(long key) {
        return map.remove(Long.valueOf(key));
    }
}
