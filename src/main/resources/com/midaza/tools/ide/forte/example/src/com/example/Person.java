/*
 * Holds a name and an address and prints them as the name, " in ", then the address's text.
 */
package com.example;

/** A persistent class of the example. */
public class Person {
    private String name;
    private Address address;

    Person() {
    }

    public Person(String name, Address address) {
        this.name = name;
        this.address = address;
    }

    public String toString() {
        return name + " in " + address;
    }
}
