/*
 * Holds a person's name, age, address, birth date and list of friends as plain fields with getters
 * and setters, for the query tests; Employee extends it with a salary.
 */
package com.midaza.rt.jdoql.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A persistent class of the query tests, enhanced by ptj -enhance (see package.jdo).
 */
public class Person {
    String name;
    int age;
    Address address;
    Date born;
    /**
     * friends starts as an empty ArrayList, so getFriends returns null only after
     * setFriends(null).
     */
    List friends = new ArrayList();

    Person() {
    }

    public Person(String name, int age, Address address) {
        this.name = name;
        this.age = age;
        this.address = address;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public Date getBorn() { return born; }
    public void setBorn(Date born) { this.born = born; }
    public List getFriends() { return friends; }
    public void setFriends(List friends) { this.friends = friends; }
}
