/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the browser's status line.
 */
package com.borland.primetime.ide;

public class StatusView
{
    private String text = "";

    public void setText(String text)
    {
        this.text = text;
    }
}
