// Stand-in for the host's org.openide.nodes.AbstractNode (openide 3.x): a node with a cookie set,
// actions and a property sheet made on first use.
package org.openide.nodes;

import java.awt.Image;

import org.openide.util.actions.SystemAction;

public class AbstractNode extends Node {
    private final CookieSet cookieSet = new CookieSet();
    private SystemAction defaultAction;
    private SystemAction[] actions;
    private Sheet sheet;

    public AbstractNode(Children children) {
        super(children);
    }

    protected final CookieSet getCookieSet() {
        return cookieSet;
    }

    public Node.Cookie getCookie(Class type) {
        return cookieSet.getCookie(type);
    }

    public void setDefaultAction(SystemAction action) {
        defaultAction = action;
    }

    protected SystemAction[] createActions() {
        return new SystemAction[0];
    }

    public synchronized SystemAction[] getActions() {
        if (actions == null)
            actions = createActions();
        return actions;
    }

    protected Sheet createSheet() {
        return Sheet.createDefault();
    }

    protected final synchronized Sheet getSheet() {
        if (sheet == null)
            sheet = createSheet();
        return sheet;
    }

    public PropertySet[] getPropertySets() {
        return getSheet().toArray();
    }

    public Image getIcon(int type) {
        // Null here; the host's AbstractNode gives a default node icon when no icon base is set.
        return null;
    }

    public Image getOpenedIcon(int type) {
        return getIcon(type);
    }
}
