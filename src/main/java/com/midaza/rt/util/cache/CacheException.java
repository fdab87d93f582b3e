package com.midaza.rt.util.cache;

/**
 * Thrown when an object can't be put into or removed from a Cache.
 */
public class CacheException extends Exception
{
    public CacheException(String message)
    {
        super(message);
    }
}
