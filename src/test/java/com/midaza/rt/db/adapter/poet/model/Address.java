package com.midaza.rt.db.adapter.poet.model;

/**
 * An address, stored embedded in an Item (see package.jdo).
 */
public class Address {
    String city;
    int zip;

    Address() {
    }

    public Address(String city, int zip) {
        this.city = city;
        this.zip = zip;
    }

    public String getCity() { return city; }
    public int getZip() { return zip; }
}
