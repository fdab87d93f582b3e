/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the message view at the bottom of the browser. Each
 * message is kept as "category title: text" and printed to the console.
 */
package com.borland.primetime.ide;

import java.util.ArrayList;
import java.util.List;

public class MessageView
{
    private final List<String> lines = new ArrayList<String>();

    public synchronized void addMessage(MessageCategory category, Message message)
    {
        String line = category.getTitle() + ": " + message.getText();
        lines.add(line);
        System.out.println(line);
    }

    public synchronized List<String> getMessages()
    {
        return new ArrayList<String>(lines);
    }
}
