/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: a named group of actions (a menu, a toolbar group or a
 * context menu) that is itself an action.
 */
package com.borland.primetime.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ActionGroup extends AbstractAction
{
    private final List<Action> actions = new ArrayList<Action>();

    public ActionGroup(String name, char mnemonic, String description)
    {
        super(name);
        putValue(MNEMONIC_KEY, Integer.valueOf(mnemonic));
        putValue(SHORT_DESCRIPTION, description);
    }

    public void add(Action action)
    {
        actions.add(action);
    }

    public Action[] getActions()
    {
        return actions.toArray(new Action[actions.size()]);
    }

    /** A group only opens its members; choosing the group itself does nothing. */
    public void actionPerformed(ActionEvent e)
    {
    }
}
