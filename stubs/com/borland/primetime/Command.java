/*
 * Stand-in for the JBuilder host interface of the same name (OpenTools API),
 * which no registry serves: a command-line switch that an OpenTool handles.
 */
package com.borland.primetime;

import java.io.PrintStream;

public interface Command
{
    String getCommandDescription();

    boolean takesCommandArguments();

    void invokeCommand(String[] args);

    void printCommandHelp(PrintStream out);
}
