/*
 * Builds a panel with a titled, etched box around a label stacked above a single-line text field
 * for enhancer switches. The box is the panel's only child and fills it; inside, a one-column grid
 * bag puts the label and field between two stretching spacer rows. Enabling or disabling the panel
 * also enables or disables the field.
 */
package com.midaza.tools.ide.jbuilder.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Entry field for extra enhancer switches. ProjectPropertiesPanel reads and writes
 * cmdLineTextField directly.
 */
public class EnhancerPanel extends JPanel
{
    JPanel enhSwitchesPanel = new JPanel();
    JTextField cmdLineTextField = new JTextField();
    JLabel explLabel = new JLabel();

    public EnhancerPanel()
    {
        this.setLayout(new BorderLayout());
        enhSwitchesPanel.setLayout(new GridBagLayout());
        enhSwitchesPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.white,
            new Color(142, 142, 142)), "Enhancer Command-Line Switches"));
        cmdLineTextField.setToolTipText("Enter command-line switches for the enhancer");
        // Ties the label to the field, so accessibility tools announce the label text along with
        // the field.
        explLabel.setLabelFor(cmdLineTextField);
        explLabel.setText("Additional switches for enhancer:");
        this.add(enhSwitchesPanel, BorderLayout.CENTER);
        // Empty rows 0 and 3 share the spare height, so the label and field stay centred.
        enhSwitchesPanel.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The label is anchored west with no fill, so it keeps its preferred width at the left
        // edge of the column.
        enhSwitchesPanel.add(explLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The field is the only cell with horizontal weight and horizontal fill, so it stretches
        // across the whole width of the box.
        enhSwitchesPanel.add(cmdLineTextField, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        enhSwitchesPanel.add(new JPanel(), new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Disabling the panel alone would leave the field editable, so it is disabled too.
     */
    public void setEnabled(boolean value)
    {
        super.setEnabled(value);
        cmdLineTextField.setEnabled(value);
    }
}
