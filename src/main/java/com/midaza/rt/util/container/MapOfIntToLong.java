package com.midaza.rt.util.container;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A hash map from int keys to long values. keys() and iterator() walk the
 * entries in the same order, so callers may pair them.
 */
public class MapOfIntToLong
{
    /**
     * Iterates over keys or values as longs.
     */
    public static class MapOfIntToLongIterator
    {
        private final Iterator entries;
        private final boolean keys;

        MapOfIntToLongIterator(Iterator entries, boolean keys)
        {
            this.entries = entries;
            this.keys = keys;
        }

        public boolean hasNext()
        {
            return entries.hasNext();
        }

        public long nextLong()
        {
            Map.Entry entry = (Map.Entry)entries.next();
            return keys ? ((Integer)entry.getKey()).longValue()
                : ((Long)entry.getValue()).longValue();
        }
    }

    private final HashMap map;

    public MapOfIntToLong(int initialCapacity, float loadFactor)
    {
        map = new HashMap(initialCapacity, loadFactor);
    }

    /**
     * @return the value, or 0 if the key is not mapped.
     */
    public long get(int key)
    {
        Long value = (Long)map.get(new Integer(key));
        return value == null ? 0 : value.longValue();
    }

    public void put(int key, long value)
    {
        map.put(new Integer(key), new Long(value));
    }

    public boolean containsKey(int key)
    {
        return map.containsKey(new Integer(key));
    }

    public int size()
    {
        return map.size();
    }

    public void clear()
    {
        map.clear();
    }

    public MapOfIntToLongIterator keys()
    {
        return new MapOfIntToLongIterator(map.entrySet().iterator(), true);
    }

    public MapOfIntToLongIterator iterator()
    {
        return new MapOfIntToLongIterator(map.entrySet().iterator(), false);
    }
}
