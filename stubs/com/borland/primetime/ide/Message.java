/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: one line of the message view.
 */
package com.borland.primetime.ide;

import javax.swing.Icon;

public class Message
{
    private final String text;

    public Message(String text, Icon icon, String toolTip)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
