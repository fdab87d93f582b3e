/*
 * A plain persistent class with scalar fields, a self reference, and a list and map of other
 * objects, used by store-and-read and generic-access tests.
 */
package com.midaza.rt.db.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A persistent class of the tests, enhanced by ptj -enhance (see package.jdo).
 */
public class Person {
    String name;
    int age;
    Date born;
    Person partner;
    /**
     * The list and map start empty, so callers add to them through the getters with no null check.
     */
    List friends = new ArrayList();
    Map nicknames = new HashMap();

    /**
     * The no-argument constructor lets the JDO runtime create instances when it loads them.
     */
    Person() {
    }

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
    }

    public String getName() { return name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public Date getBorn() { return born; }
    public void setBorn(Date born) { this.born = born; }
    public Person getPartner() { return partner; }
    public void setPartner(Person partner) { this.partner = partner; }
    public List getFriends() { return friends; }
    public Map getNicknames() { return nicknames; }
}
