/*
 * A titled panel whose three mutually exclusive radio buttons pick the schema registration policy.
 * getState and setState convert between the selected button and the strings "update", "create" and
 * "always". setEnabled passes the enabled state down to the buttons, because disabling a JPanel
 * alone does not disable its children.
 */
package com.midaza.tools.ide.jbuilder.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class RegistrationModePanel extends JPanel
{
    Border border1;
    TitledBorder titledBorder1;
    Border border2;
    TitledBorder titledBorder2;
    BorderLayout borderLayout1 = new BorderLayout();
    Border border3;
    TitledBorder titledBorder3;
    /**
     * The inner panel that carries the "Registration Mode" border and stacks the label and the
     * buttons.
     */
    JPanel registrationModePanel = new JPanel();
    Border border4;
    TitledBorder titledBorder4;
    JRadioButton createRadioButton = new JRadioButton();
    JRadioButton updateRadioButton = new JRadioButton();
    JRadioButton alwaysAskRadioButton = new JRadioButton();
    VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
    JLabel modeExplanationLabel = new JLabel();

    public RegistrationModePanel()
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
     * Checks update first, then create, and otherwise returns "always". Example: on a fresh panel
     * no button is selected yet, so the result is "always".
     */
    public String getState()
    {
        if (updateRadioButton.isSelected())
        {
            return "update";
        }
        else if (createRadioButton.isSelected())
        {
            return "create";
        }
        else
        {
            return "always";
        }
    }

    /**
     * Sets up the borders, the button texts and mnemonics, and adds the label and the three
     * buttons, in that order, to the vertically stacked inner panel.
     */
    void jbInit() throws Exception
    {
        border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142,142,142));
        titledBorder1 = new TitledBorder(border1,"Additional Command-Line Switches for Registration");
        border2 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134,134,134));
        titledBorder2 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134,134,134)),"Addtional Registration Command-Line Switches");
        border3 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142,142,142));
        titledBorder3 = new TitledBorder(border3,"Addtitional Registration Command-Line Switches");
        border4 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142,142,142));
        titledBorder4 = new TitledBorder(border4,"Registration Mode");
        this.setLayout(borderLayout1);
        registrationModePanel.setBorder(titledBorder4);
        registrationModePanel.setLayout(verticalFlowLayout1);
        createRadioButton.setMnemonic('C');
        createRadioButton.setText("Create silently, ask before update.");
        alwaysAskRadioButton.setToolTipText("");
        alwaysAskRadioButton.setMnemonic('A');
        alwaysAskRadioButton.setText("Create/update, ask in case of changes.");
        modeExplanationLabel.setText("Schema registration policy:");
        updateRadioButton.setMnemonic('U');
        updateRadioButton.setText("Update silently, ask before creation.");
        this.add(registrationModePanel, BorderLayout.CENTER);
        registrationModePanel.add(modeExplanationLabel, null);
        registrationModePanel.add(createRadioButton, null);
        registrationModePanel.add(updateRadioButton, null);
        registrationModePanel.add(alwaysAskRadioButton, null);
        // Grouping the buttons means that selecting one deselects the others, so at most one
        // button is selected at a time.
        ButtonGroup btnGrp = new ButtonGroup();
        btnGrp.add(createRadioButton);
        btnGrp.add(updateRadioButton);
        btnGrp.add(alwaysAskRadioButton);
    }

    /**
     * Each button is switched on its own; the explanation label keeps its enabled state.
     */
    public void setEnabled(boolean value)
    {
        super.setEnabled(value);
        updateRadioButton.setEnabled(value);
        createRadioButton.setEnabled(value);
        alwaysAskRadioButton.setEnabled(value);
    }

    /**
     * Exactly one flag comes out true, so one button is always selected. Example: "create" gives
     * false, true, false; null or "foo" gives false, false, true. A round trip through getState
     * returns "update" and "create" unchanged, and anything else as "always".
     */
    public void setState(String state)
    {
        boolean updateSelected = ("update".equals(state));
        boolean createSelected = ("create".equals(state));
        boolean alwaysSelected = (!updateSelected && !createSelected);
        updateRadioButton.setSelected(updateSelected);
        createRadioButton.setSelected(createSelected);
        alwaysAskRadioButton.setSelected(alwaysSelected);
    }

}
