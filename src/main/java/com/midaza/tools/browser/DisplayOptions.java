/*
 * Holds the browser's boolean display settings as a single option object and offers check-box menu
 * items for them. Each setter fires a change event through the inherited listener list, but only
 * when it actually changes a value. One shared action listener sends each menu click to the
 * matching setter. The flags are serialized; the listener is transient and is recreated when the
 * object is read back.
 */
package com.midaza.tools.browser;

import com.midaza.product.Product;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class DisplayOptions extends ViewOptions
    implements Serializable
{

    /**
     * These texts serve both as menu-item labels and as the values the action listener compares
     * against.
     */
    public static final String LONG_CLASS_NAMES = "Long Class Names";
    public static final String LONG_OIDS = "Long OIDs";
    public static final String TOOL_CLASSES = "Tool Classes in Class Tree";
    public static final String LINES_GRIDS = "Lines and Grids";
    public static final String PRIMITIVES = "Primitive Data Types in ObjectTree";
    public static final String OBJECT_STATE = "Object State in ObjectTree";
    private boolean longClassNames;
    private boolean longOIDs;
    private boolean toolClasses;
    private boolean linesGrids;
    private boolean primitives;
    private boolean objectState;
    private transient ActionListener actionListener;
    private static final long serialVersionUID = -3691800354518874325L;

    public DisplayOptions()
    {
        // Defaults: lines and grids and object state are on, every other flag is off.
        longClassNames = false;
        longOIDs = false;
        toolClasses = false;
        linesGrids = true;
        primitives = false;
        objectState = true;
        // The option name is the runtime class name.
        name = getClass().getName();
        actionListener = new DisplayActionListener();
    }

    public JMenuItem[] getJMenuItems()
    {
        // Five items in fixed order; there is no item for long OIDs, so that flag changes only
        // through setLongOIDs.
        JMenuItem mi[] = new JMenuItem[5];
        // Each item starts checked according to its current flag and reports clicks to the shared
        // listener.
        mi[0] = new JCheckBoxMenuItem("Long Class Names", longClassNames);
        mi[0].addActionListener(actionListener);
        mi[1] = new JCheckBoxMenuItem("Tool Classes in Class Tree", toolClasses);
        mi[1].addActionListener(actionListener);
        // The tool-classes item is still shown but disabled when Product.get() reports the flag
        // tested here.
        if(Product.get().isObfuscated())
            mi[1].setEnabled(false);
        mi[2] = new JCheckBoxMenuItem("Lines and Grids", linesGrids);
        mi[2].addActionListener(actionListener);
        mi[3] = new JCheckBoxMenuItem("Primitive Data Types in ObjectTree", primitives);
        mi[3].addActionListener(actionListener);
        mi[4] = new JCheckBoxMenuItem("Object State in ObjectTree", objectState);
        mi[4].addActionListener(actionListener);
        return mi;
    }

    public boolean getLinesGrids()
    {
        return linesGrids;
    }

    public boolean getLongClassNames()
    {
        return longClassNames;
    }

    public boolean getLongOIDs()
    {
        return longOIDs;
    }

    public boolean getObjectState()
    {
        return objectState;
    }

    public boolean getPrimitives()
    {
        return primitives;
    }

    public boolean getToolClasses()
    {
        return toolClasses;
    }

    private void readObject(ObjectInputStream objectinputstream)
        throws IOException, ClassNotFoundException
    {
        objectinputstream.defaultReadObject();
        // The transient listener is null after default reading, so menu items built later need it
        // recreated here.
        actionListener = new DisplayActionListener();
    }

    public void setLinesGrids(boolean flag)
    {
        // Each setter fires only on a real change, so choosing the current value again notifies no
        // listeners.
        if(linesGrids != flag)
        {
            linesGrids = flag;
            fireStateChanged();
        }
    }

    public void setLongClassNames(boolean flag)
    {
        if(longClassNames != flag)
        {
            longClassNames = flag;
            fireStateChanged();
        }
    }

    public void setLongOIDs(boolean flag)
    {
        if(longOIDs != flag)
        {
            longOIDs = flag;
            fireStateChanged();
        }
    }

    public void setObjectState(boolean flag)
    {
        if(objectState != flag)
        {
            objectState = flag;
            fireStateChanged();
        }
    }

    public void setPrimitives(boolean flag)
    {
        if(primitives != flag)
        {
            primitives = flag;
            fireStateChanged();
        }
    }

    public void setToolClasses(boolean flag)
    {
        if(toolClasses != flag)
        {
            toolClasses = flag;
            fireStateChanged();
        }
    }


    private class DisplayActionListener
        implements ActionListener
    {

        /**
         * The label is compared by reference against the constants. This matches because the items
         * were built from the same string literals, which Java interns, and the button returns the
         * text it was given.
         */
        public void actionPerformed(ActionEvent actionevent)
        {
            JCheckBoxMenuItem jcheckboxmenuitem = (JCheckBoxMenuItem)actionevent.getSource();
            if(jcheckboxmenuitem.getText() == "Long Class Names")
                setLongClassNames(jcheckboxmenuitem.getState());
            else
            if(jcheckboxmenuitem.getText() == "Long OIDs")
                setLongOIDs(jcheckboxmenuitem.getState());
            else
            if(jcheckboxmenuitem.getText() == "Tool Classes in Class Tree")
                setToolClasses(jcheckboxmenuitem.getState());
            else
            if(jcheckboxmenuitem.getText() == "Lines and Grids")
                setLinesGrids(jcheckboxmenuitem.getState());
            else
            if(jcheckboxmenuitem.getText() == "Primitive Data Types in ObjectTree")
                setPrimitives(jcheckboxmenuitem.getState());
            else
            if(jcheckboxmenuitem.getText() == "Object State in ObjectTree")
                setObjectState(jcheckboxmenuitem.getState());
        }

        DisplayActionListener()
        {
        }

    }

}
