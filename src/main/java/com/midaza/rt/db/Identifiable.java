package com.midaza.rt.db;

/**
 * An object id as the backends see it: a low value (lval), a high value (hval) and a block id.
 * The pair (hval, lval) names the object; LookupObjectId.toLong packs it into one long.
 */
public interface Identifiable {

    /**
     * The block id; the navajo backend always uses 0.
     */
    int _pt_getBlkId();

    /**
     * The high value of the id.
     */
    short _pt_getHVal();

    /**
     * The low value of the id.
     */
    int _pt_getLVal();
}
