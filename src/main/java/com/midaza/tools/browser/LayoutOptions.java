/*
 * Holds two independent layout choices, a three- or four-pane split layout and a tabbed or
 * internal-frame document layout, and offers each as a radio group in a menu. Picking a menu item
 * goes through the setters, which store the choice and call fireStateChanged only when the value
 * changes. Both choices are serialized; the menu listener is transient and is rebuilt after
 * reading.
 */
package com.midaza.tools.browser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class LayoutOptions
    extends BasicOption
    implements Serializable {

    public static final String P3_LAYOUT = "3-Pane Layout";

    public static final String P4_LAYOUT = "4-Pane Layout";

    public static String TABBED_LAYOUT = "Tabbed Layout";

    public static String FLOATING_LAYOUT = "Internal Frame Layout";

    /**
     * @serial Stores current pane layout mode
     */
    private String splitPaneLayout = P4_LAYOUT;
    
    /**
     * @serial MDI Layout mode
     */
    private String mDILayoutMode = FLOATING_LAYOUT;

    private transient ActionListener actionListener;

    private static final long serialVersionUID = -2589082527105566122L;

    {
        // Runs only for newly constructed instances and not on deserialization, so readObject has
        // to recreate the listener itself.
        name = getClass().getName();
        actionListener = new LayoutActionListener();
    }

    public JMenuItem[] getJMenuItems() {
        ButtonGroup buttonGroup = new ButtonGroup();

        // Items 0 and 1 form the split-pane group and items 3 and 4 the document-layout group, and
        // slot 2 is left null between them. Each group has its own ButtonGroup so that one item
        // stays selected in each, and the stored value starts out selected.
        JMenuItem[] items = new JMenuItem[5];

        items[0] = new JRadioButtonMenuItem(P3_LAYOUT,
                                            splitPaneLayout.equals
                                            (P3_LAYOUT));
        items[0].addActionListener(actionListener);
        buttonGroup.add(items[0]);

        items[1] = new JRadioButtonMenuItem(P4_LAYOUT,
                                            splitPaneLayout.equals
                                            (P4_LAYOUT));
        items[1].addActionListener(actionListener);
        buttonGroup.add(items[1]);

        items[2] = null;

        buttonGroup = new ButtonGroup();

        items[3] = new JRadioButtonMenuItem(TABBED_LAYOUT,
                                            mDILayoutMode.equals
                                            (TABBED_LAYOUT));
        items[3].addActionListener(actionListener);
        buttonGroup.add(items[3]);

        items[4] = new JRadioButtonMenuItem(FLOATING_LAYOUT,
                                            mDILayoutMode.equals
                                            (FLOATING_LAYOUT));
        items[4].addActionListener(actionListener);
        buttonGroup.add(items[4]);

        return items;
    }
    
    public String getMDILayoutMode(){
        return mDILayoutMode;
    }
    
    public String getSplitPaneLayout() {
        return splitPaneLayout;
    }

    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        actionListener = new LayoutActionListener();
    }

    public void setMDILayoutMode(String mode){
        // A null mode throws NullPointerException, and an unchanged value fires nothing.
        if (!mode.equals(mDILayoutMode)){
            mDILayoutMode = mode;
            fireStateChanged();
        }
    }
    
    public void setSplitPaneLayout(String mode) {
        if (!mode.equals(splitPaneLayout)) {
            splitPaneLayout = mode;
            fireStateChanged();
        }
    }

    private class LayoutActionListener
        implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            JRadioButtonMenuItem source = (JRadioButtonMenuItem)event.
                getSource();
            // Compares by reference, which matches because each item was built with the very
            // constant it is compared against.
            if (source.getText() == P3_LAYOUT) {
                setSplitPaneLayout(P3_LAYOUT);
            }
            else if (source.getText() == P4_LAYOUT)
                setSplitPaneLayout(P4_LAYOUT);
            else if (source.getText() == TABBED_LAYOUT)
                setMDILayoutMode(TABBED_LAYOUT);
            else if (source.getText() == FLOATING_LAYOUT)
                setMDILayoutMode(FLOATING_LAYOUT);
        }
    }
}
