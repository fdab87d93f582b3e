/*
 * Receives forwarded arguments; initialize is called once before the first newArguments call.
 */
package com.midaza.tools.misc;

public interface ArgumentListener{
    public void initialize();
    public void newArguments(String[] args);
}
