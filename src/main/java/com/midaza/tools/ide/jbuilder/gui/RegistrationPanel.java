/*
 * A titled panel with a single text field for extra registration command-line switches, with a
 * label tied to the field. ProjectPropertiesPanel reads and writes cmdLineTextField directly, and
 * it calls setEnabled to follow the registration checkbox.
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
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class RegistrationPanel extends JPanel
{
    Border border1;
    TitledBorder titledBorder1;
    Border border2;
    TitledBorder titledBorder2;
    /**
     * The bordered inner panel that holds the label, the field and the two spacers in one grid
     * column.
     */
    JPanel regSwitchesPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JTextField cmdLineTextField = new JTextField();
    /**
     * An empty spacer in grid row 0; with its partner in row 3 it takes all extra height, which
     * centres the label and field vertically.
     */
    JPanel jPanel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    Border border3;
    TitledBorder titledBorder3;
    Border border4;
    TitledBorder titledBorder4;
    JLabel explLabel = new JLabel();

    public RegistrationPanel()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Column layout from top to bottom: spacer, label, text field, spacer.
     */
    void jbInit() throws Exception
    {
        border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142,142,142));
        titledBorder1 = new TitledBorder(border1,"Additional Command-Line Switches for Registration");
        border2 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134,134,134));
        titledBorder2 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134,134,134)),"Addtional Registration Command-Line Switches");
        border3 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142,142,142));
        titledBorder3 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142,142,142)),"Registration Command-Line Switches");
        border4 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142,142,142));
        titledBorder4 = new TitledBorder(border4,"Registration Mode");
        this.setLayout(borderLayout1);
        regSwitchesPanel.setLayout(gridBagLayout1);
        cmdLineTextField.setToolTipText("Enter command-line switches for the registration");
        regSwitchesPanel.setBorder(titledBorder3);
        // With setLabelFor, pressing the S mnemonic moves focus to the text field.
        explLabel.setDisplayedMnemonic('S');
        explLabel.setHorizontalAlignment(SwingConstants.LEFT);
        explLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        explLabel.setLabelFor(cmdLineTextField);
        explLabel.setText("Additional switches for registration:");
        this.add(regSwitchesPanel, java.awt.BorderLayout.CENTER);
        // weightx 1.0 with HORIZONTAL fill stretches the field across the full panel width.
        regSwitchesPanel.add(cmdLineTextField, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        regSwitchesPanel.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        regSwitchesPanel.add(jPanel2, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        regSwitchesPanel.add(explLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Only the text field follows the panel's state; the label stays enabled, and the text is kept
     * while disabled.
     */
    public void setEnabled(boolean value)
    {
        super.setEnabled(value);
        cmdLineTextField.setEnabled(value);
    }
}
