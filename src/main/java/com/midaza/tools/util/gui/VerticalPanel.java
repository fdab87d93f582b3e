/*
 * Stacks components in a single column. Each add puts the component in column 0 of a
 * GridBagLayout, below the previous one. It stretches both ways with equal weight, so extra space
 * is shared evenly.
 */
package com.midaza.tools.util.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class VerticalPanel extends JPanel {
    public VerticalPanel() {
        setLayout(new GridBagLayout());
    }
   
    public Component add(Component c)
    {
        GridBagConstraints gbc= new GridBagConstraints();

        gbc.gridx=0; // column 0
        gbc.fill=GridBagConstraints.BOTH;
        gbc.weightx=1.0;
        gbc.weighty=1.0;

        add(c, gbc);
        return c;
    }

}
