package com.midaza.rt.util.graph;

import java.util.Iterator;

/**
 * Gives, for any node, an iterator over its successor nodes.
 */
public interface SuccRelation
{
    public abstract Iterator getSuccessors(Object obj);
}
