package com.midaza.tools.dbtoolkit.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A persistent class of the toolkit tests, enhanced by ptj -enhance (see package.jdo): parts with
 * an index on their name, and references to the parts they are made of.
 */
public class Part {
    String name;
    int weight;
    Part parent;
    List components = new ArrayList();

    Part() {
    }

    public Part(String name, int weight) {
        this.name = name;
        this.weight = weight;
    }

    public String getName() { return name; }
    public int getWeight() { return weight; }
    public Part getParent() { return parent; }
    public List getComponents() { return components; }

    public void add(Part component) {
        components.add(component);
        component.parent = this;
    }
}
