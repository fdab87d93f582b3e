package com.midaza.rt.jdoql.model;

/**
 * A persistent subclass of the query tests, enhanced by ptj -enhance (see package.jdo).
 */
public class Employee extends Person {
    long salary;

    Employee() {
    }

    public Employee(String name, int age, Address address, long salary) {
        super(name, age, address);
        this.salary = salary;
    }

    public long getSalary() { return salary; }
}
