package com.midaza.tools.browser;

/**
 * Exposes a current path as a string that callers can read and set back.
 */
public interface Historizable
{
    public abstract String getCurrentPath();

    public abstract void setCurrentPath(String s);
}
