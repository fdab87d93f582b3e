package com.midaza.rt.db.adapter.poet.model;

import com.midaza.jdo.Blob;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A persistent class of the tests of the native kernel backend (see package.jdo): strings,
 * numbers, nullable wrappers, a date, arrays, an embedded object, embedded collections and a map,
 * references and a blob; props is a map that package.jdo does not declare.
 */
public class Item {
    String name;
    int qty;
    Integer bonus;
    Long big;
    Date created;
    double[] scores;
    String[] tags;
    Address address;
    List notes = new ArrayList();
    Map related = new HashMap();
    Map props = new HashMap();
    List children = new ArrayList();
    Item parent;
    Blob data;

    Item() {
    }

    public Item(String name, int qty) {
        this.name = name;
        this.qty = qty;
    }

    public String getName() { return name; }
    public int getQty() { return qty; }
    public void setQty(int qty) { this.qty = qty; }
    public Integer getBonus() { return bonus; }
    public void setBonus(Integer bonus) { this.bonus = bonus; }
    public Long getBig() { return big; }
    public void setBig(Long big) { this.big = big; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
    public double[] getScores() { return scores; }
    public void setScores(double[] scores) { this.scores = scores; }
    public String[] getTags() { return tags; }
    public void setTags(String[] tags) { this.tags = tags; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public List getNotes() { return notes; }
    public Map getRelated() { return related; }
    public Map getProps() { return props; }
    public List getChildren() { return children; }
    public Item getParent() { return parent; }
    public void setParent(Item parent) { this.parent = parent; }
    public Blob getData() { return data; }
    public void setData(Blob data) { this.data = data; }
}
