package com.midaza.rt.util.container;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * A list of the property keys that are allowed. Keys are compared with
 * their case, because the properties are read with getProperty.
 */
public class PropertyChecker
{
    private final Set validKeys = new HashSet();

    /**
     * Allows the keys in addition to those allowed so far.
     */
    public void addValidKeys(String[] keys)
    {
        for (int i = 0; i < keys.length; i++)
            validKeys.add(keys[i]);
    }

    /**
     * Returns a key of the properties (not of their defaults) that is not
     * allowed, or null if all are.
     */
    public String findInvalidKey(Properties props)
    {
        for (Iterator iter = props.keySet().iterator(); iter.hasNext(); )
        {
            String key = String.valueOf(iter.next());
            if (!validKeys.contains(key))
                return key;
        }
        return null;
    }
}
