package com.midaza.model.odmg;

import com.midaza.odmg.util.ArrayOfObject;
import com.midaza.odmg.util.BagOfObject;
import com.midaza.odmg.util.ListOfObject;
import com.midaza.odmg.util.MapOfStringToObject;
import com.midaza.odmg.util.SetOfObject;

/**
 * An object with a field of each ODMG collection type and the ODMG map. It has no no-args
 * constructor, so only a class enhanced with -odmg can be read back.
 */
public class Holder {
    private String name;
    private ListOfObject list = new ListOfObject();
    private SetOfObject set = new SetOfObject();
    private BagOfObject bag = new BagOfObject();
    private ArrayOfObject array = new ArrayOfObject();
    private MapOfStringToObject map = new MapOfStringToObject();

    public Holder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ListOfObject getList() {
        return list;
    }

    public SetOfObject getSet() {
        return set;
    }

    public BagOfObject getBag() {
        return bag;
    }

    public ArrayOfObject getArray() {
        return array;
    }

    public MapOfStringToObject getMap() {
        return map;
    }

    public String toString() {
        return name;
    }
}
