/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the groups of the IDE's main menu that OpenTools add to.
 */
package com.borland.jbuilder;

import com.borland.primetime.actions.ActionGroup;

public class JBuilderMenu
{
    public static final ActionGroup GROUP_ProjectProps =
        new ActionGroup("Project Properties", 'P', "Project properties");
}
