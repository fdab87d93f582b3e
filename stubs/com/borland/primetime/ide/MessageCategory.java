/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: a tab of the message view.
 */
package com.borland.primetime.ide;

import javax.swing.Icon;

public class MessageCategory
{
    private final String title;

    public MessageCategory(String title, String toolTip, Icon icon, String helpTopic)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }
}
