package com.midaza.rt.db;

import java.util.Map;

/**
 * An event sink whose listeners watch objects, extents and named roots on a
 * server, where other virtual machines change them. After a reconnect the
 * watches are set up again from the two maps; each maps the watched resource
 * (an object id, an extent or class, or a root name) to its watch.
 */
public interface MultiVMEventSink extends EventSink
{
    /**
     * The watches of concurrency (lock) events, by watched resource.
     */
    Map getConcurrencySource2Resource();

    /**
     * The watches of operation events, by watched resource.
     */
    Map getOperationsSource2Resource();
}
