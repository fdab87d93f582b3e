/*
 * Runs a recursive depth-first search over the graph that a SuccRelation defines. It reports each
 * node to overridable hooks when the node is entered, when it is finished, and when it is reached
 * again while still open or after it is done. The status map keeps these marks across calls to
 * visitAll.
 */
package com.midaza.rt.util.graph;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class DepthSearcher
{
    static final Object INPROGESS = new Object();
    static final Object FINISHED = new Object();
    private SuccRelation mySucc;
    /**
     * Holds INPROGESS while a node's successors are being walked and FINISHED after that; a node
     * that was never reached has no entry.
     */
    protected Map status = new HashMap();

    public DepthSearcher(SuccRelation relation)
    {
        this.mySucc = relation;
    }

    public void onBackEdge(Object obj)
    {
    }

    public void onCrossEdge(Object obj)
    {
    }

    public void onFirstSeen(Object obj)
    {
    }

    public void onLastSeen(Object obj)
    {
    }

    public void visitAll(Iterator iterator)
    {
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            Object mark = status.get(obj);
            if (mark == null)
                visitOne(obj);
            else
            if (mark == INPROGESS)
                onBackEdge(obj);
            else
            if (mark == FINISHED)
                onCrossEdge(obj);
        }
    }

    private final void visitOne(Object obj)
    {
        // The node is marked before recursion, so a cycle leading back to it is reported as a back
        // edge instead of recursing forever.
        status.put(obj, INPROGESS);
        onFirstSeen(obj);
        visitAll(mySucc.getSuccessors(obj));
        onLastSeen(obj);
        status.put(obj, FINISHED);
    }
}
