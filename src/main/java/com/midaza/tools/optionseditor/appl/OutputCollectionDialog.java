/*
 * Wraps an OutputCollectionPanel in a dialog with a headline above it and a dismiss button below
 * it, all laid out in one BorderLayout panel. The dialog acts as a ChangeListener: each change
 * event makes it visible if it is hidden and then lays it out again. Registering it with a source
 * of output therefore brings it up whenever output arrives. Dismiss only hides it, so the same
 * instance and its collected output can be shown again.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.optionseditor.gui.OutputCollectionPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Collects output of the OptionsEditor.
 */
public class OutputCollectionDialog
        extends JDialog
        implements ChangeListener {
    JPanel mainPanel = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    OutputCollectionPanel outputCollectionPanel = new OutputCollectionPanel();
    JLabel headlineLabel = new JLabel();
    JButton dismissButton = new JButton();

    public OutputCollectionDialog() {
        this(null, "", false);
    }

    /**
     * If jbInit throws, the stack trace is printed and the dialog is still returned, possibly only
     * partly built.
     */
    public OutputCollectionDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void dismissButton_actionPerformed(ActionEvent e) {
        this.hide();
    }

    public OutputCollectionPanel getOutputPanel() {
        return outputCollectionPanel;
    }

    void jbInit() throws Exception {
        mainPanel.setLayout(borderLayout1);
        headlineLabel.setText("Collected Output:");
        dismissButton.setText(" dismiss ");
        dismissButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dismissButton_actionPerformed(e);
            }
        });
        this.getContentPane().add(mainPanel);
        mainPanel.add(outputCollectionPanel, BorderLayout.CENTER);
        mainPanel.add(headlineLabel, BorderLayout.NORTH);
        mainPanel.add(dismissButton, BorderLayout.SOUTH);
    }

    /**
     * The old panel is removed first so that the CENTER slot holds only the new one, and validate
     * makes the layout pick it up.
     */
    public void setOutputCollectionPanel(OutputCollectionPanel newOutputPanel) {
        mainPanel.remove(outputCollectionPanel);
        outputCollectionPanel = newOutputPanel;
        mainPanel.add(newOutputPanel, BorderLayout.CENTER);
        validate();
    }
    /** For ChangeListener interface. */
    public void stateChanged(ChangeEvent e) {
        if (!isShowing()) {
            show();
        }
        validate();
        repaint();
    }
}
