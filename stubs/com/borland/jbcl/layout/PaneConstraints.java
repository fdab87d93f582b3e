/*
 * Stand-in for the JBuilder class of the same name, which no registry
 * serves: where a component goes in a PaneLayout. Only the root pane, which
 * fills the container, is used by the project.
 */
package com.borland.jbcl.layout;

public class PaneConstraints
{
    public static final String ROOT = "Root";

    String name;
    String splitComponentName;
    String position;
    float proportion;

    public PaneConstraints(String name, String splitComponentName, String position, float proportion)
    {
        this.name = name;
        this.splitComponentName = splitComponentName;
        this.position = position;
        this.proportion = proportion;
    }
}
