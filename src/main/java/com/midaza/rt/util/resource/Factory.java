package com.midaza.rt.util.resource;

/**
 * Creates the objects that a pool hands out when it has none to reuse.
 */
public interface Factory
{
    public Object create();
}
