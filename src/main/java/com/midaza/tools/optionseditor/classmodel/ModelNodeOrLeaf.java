/*
 * Common contract for every tree entry: a display name and one of the integer type codes below,
 * used to tell kinds of entry apart.
 */
package com.midaza.tools.optionseditor.classmodel;

public interface ModelNodeOrLeaf {
    int CLASSES = 0;
    int DATABASE = 1;
    int DATABASES = 2;
    int GLOBAL = 3;
    int INDEX = 4;
    int INDEXES = 5;

    int NON_PERS_CLASS = 6;
    int PACKAGE = 7;
    int PERS_CLASS = 8;
    int FIELD = 9;

    int SCHEMA = 12;

    int SCHEMATA = 13;
    int PERS_INTERFACE = 15;
    int NON_PERS_INTERFACE = 16;

    String getName();

    int getType();
}
