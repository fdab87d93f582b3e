package com.midaza.rt.jdoql.model;

/**
 * A persistent class of the query tests, enhanced by ptj -enhance (see package.jdo).
 */
public class Address {
    String city;

    Address() {
    }

    public Address(String city) {
        this.city = city;
    }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
}
