/*
 * Collects nodes in reverse order of finishing, which is a topological order when the graph has no
 * cycles.
 */
package com.midaza.rt.util.graph;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class OrderSearcher extends DepthSearcher
{

    private List order;

    public OrderSearcher(SuccRelation relation)
    {
        super(relation);
        order = new LinkedList();
    }

    public Iterator getInOrder()
    {
        return order.iterator();
    }

    public void onLastSeen(Object obj)
    {
        order.add(0, obj);
    }
}
