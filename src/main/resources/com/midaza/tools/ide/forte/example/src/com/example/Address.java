package com.example;

/** A persistent class of the example, stored with its person. */
public class Address {
    private String city;

    Address() {
    }

    public Address(String city) {
        this.city = city;
    }

    public String toString() {
        return city;
    }
}
