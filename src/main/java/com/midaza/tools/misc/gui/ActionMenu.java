/*
 * Menu whose label is the action's NAME value, which must be a String; the action is kept for
 * getAction.
 */
package com.midaza.tools.misc.gui;

import javax.swing.Action;
import javax.swing.JMenu;

public class ActionMenu extends JMenu{
    private Action action;

    public ActionMenu(Action a){
	super((String)a.getValue(Action.NAME));
	this.action=a;
    }
    
    public Action getAction() {
	return action;
    }
}
