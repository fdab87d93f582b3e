/*
 * Wraps one int whose value can be changed in place.
 */
package com.midaza.tools.ptjcheck;

class MyInt {
    int value = 0;

    MyInt(int val) {
        value = val;
    }
}
