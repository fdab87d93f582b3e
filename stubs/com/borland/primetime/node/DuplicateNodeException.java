/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: a node for this file is already in the folder.
 */
package com.borland.primetime.node;

public class DuplicateNodeException extends Exception
{
    public DuplicateNodeException(String message)
    {
        super(message);
    }
}
