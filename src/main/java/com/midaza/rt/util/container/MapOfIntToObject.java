package com.midaza.rt.util.container;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A hash map from int keys to objects.
 */
public class MapOfIntToObject
{
    private final HashMap map;

    public MapOfIntToObject()
    {
        map = new HashMap();
    }

    public MapOfIntToObject(int initialCapacity, float loadFactor)
    {
        map = new HashMap(initialCapacity, loadFactor);
    }

    /**
     * @return the object, or null if the key is not mapped.
     */
    public Object get(int key)
    {
        return map.get(new Integer(key));
    }

    public void put(int key, Object value)
    {
        map.put(new Integer(key), value);
    }

    public void remove(int key)
    {
        map.remove(new Integer(key));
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

    /**
     * Iterates over the values.
     */
    public Iterator iterator()
    {
        return map.values().iterator();
    }

    /**
     * Iterates over the keys, as Integer objects.
     */
    public Iterator keys()
    {
        return map.keySet().iterator();
    }
}
