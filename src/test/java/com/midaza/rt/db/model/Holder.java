/*
 * Gives the runtime one persistent field of each standard collection class, map class and Date,
 * all created non-empty-null so tests can inspect them right after construction.
 */
package com.midaza.rt.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A persistent class of the tests with a field of each kind that the runtime tracks.
 */
public class Holder {
    ArrayList arrayList = new ArrayList();
    HashSet hashSet = new HashSet();
    TreeSet treeSet = new TreeSet();
    LinkedList linkedList = new LinkedList();
    Vector vector = new Vector();
    HashMap hashMap = new HashMap();
    TreeMap treeMap = new TreeMap();
    Hashtable hashtable = new Hashtable();
    Date date = new Date(0);

    /**
     * Returns a fresh array on each call but holding the same field objects, in a fixed order that
     * tests can index.
     */
    public Collection[] getCollections() {
        return new Collection[] { arrayList, hashSet, treeSet, linkedList, vector };
    }

    public Map[] getMaps() {
        return new Map[] { hashMap, treeMap, hashtable };
    }

    public Date getDate() { return date; }
}
