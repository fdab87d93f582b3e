package com.midaza.rt.util.resource;

/**
 * An object that holds something to be given back when it is dropped.
 */
public interface Resource
{
    public void free();
}
