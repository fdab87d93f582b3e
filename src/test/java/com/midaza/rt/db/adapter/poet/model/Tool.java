package com.midaza.rt.db.adapter.poet.model;

/**
 * A kind of item, for extents with subclasses and OQL on a class hierarchy.
 */
public class Tool extends Item {
    String maker;

    Tool() {
    }

    public Tool(String name, int qty, String maker) {
        super(name, qty);
        this.maker = maker;
    }

    public String getMaker() { return maker; }
}
