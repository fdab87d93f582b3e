package com.midaza.rt.util.cache;

import com.midaza.rt.util.container.MapOfIntToObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Cacheable objects by int id. The cache does not evict by itself: its
 * owner asks for swapOutCandidates and removes them.
 */
public class Cache
{
    private final MapOfIntToObject entries;

    public Cache(int size)
    {
        entries = new MapOfIntToObject(size, 0.75f);
    }

    public Object get(int id)
    {
        return entries.get(id);
    }

    /**
     * @throws CacheException if another object is held under the id.
     */
    public void put(int id, Cacheable obj) throws CacheException
    {
        Object old = entries.get(id);
        if (old != null && old != obj)
            throw new CacheException("object " + id + " is already cached");
        entries.put(id, obj);
    }

    /**
     * @throws CacheException if nothing is held under the id.
     */
    public void remove(int id) throws CacheException
    {
        if (!entries.containsKey(id))
            throw new CacheException("object " + id + " is not cached");
        entries.remove(id);
    }

    /**
     * Iterates over a copy of the objects, so the owner may remove
     * objects while it iterates.
     */
    public Iterator iterator()
    {
        ArrayList copy = new ArrayList(entries.size());
        for (Iterator iter = entries.iterator(); iter.hasNext(); )
            copy.add(iter.next());
        return copy.iterator();
    }

    public void clear()
    {
        entries.clear();
    }

    /**
     * Returns at most count removeable objects, those with the lowest
     * swap out penalty first. The array holds no nulls.
     */
    public Object[] swapOutCandidates(int count)
    {
        ArrayList removeable = new ArrayList();
        for (Iterator iter = entries.iterator(); iter.hasNext(); )
        {
            Cacheable obj = (Cacheable)iter.next();
            if (obj.isRemoveable())
                removeable.add(obj);
        }
        Object[] all = removeable.toArray();
        Arrays.sort(all, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                long pa = ((Cacheable)a).swapOutPenalty();
                long pb = ((Cacheable)b).swapOutPenalty();
                return pa < pb ? -1 : (pa == pb ? 0 : 1);
            }
        });
        if (all.length <= count)
            return all;
        Object[] result = new Object[Math.max(count, 0)];
        System.arraycopy(all, 0, result, 0, result.length);
        return result;
    }
}
