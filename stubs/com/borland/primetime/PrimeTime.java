/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves. It keeps the command-line commands that OpenTools
 * register, by switch name; the host looks a switch up in them when it reads
 * its command line.
 */
package com.borland.primetime;

import java.util.HashMap;
import java.util.Map;

public class PrimeTime
{
    private static final Map<String, Command> commands = new HashMap<String, Command>();

    public static void registerCommand(String name, Command command)
    {
        commands.put(name, command);
    }

    public static Map<String, Command> getCommands()
    {
        return commands;
    }
}
