package com.midaza.tools.ptj.configuration.model;

/**
 * A class whose class file the configuration checks read (it is not enhanced).
 */
public class Item {
    String name;
    int age;
    java.io.File file;

    public Item() {
    }
}
