package com.midaza.tools.customization.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * This class displays help information for the customization dialog.
 * It uses a JEditorPane to display HTML text in a separate window.
 */
public class HelpDialog extends JDialog {
    JPanel panel = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel controlPanel = new JPanel();
    JButton okButton = new JButton();
    HelpDisplayPanel helpDisplayPanel = new HelpDisplayPanel();

    public HelpDialog() {
        // No owner, empty title, non-modal.
        this(null, "", false);
    }

    public HelpDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        try  {
            jbInit();
            // pack runs after jbInit so the 500x400 preferred size of the content panel sets the
            // window size.
            pack();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

  /**JBuilder generated method that initializes components created
   * for GUIs*/
    void jbInit() throws Exception {
        panel.setLayout(borderLayout1);
        okButton.setText(" OK ");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed(e);
            }
        });
        panel.setPreferredSize(new Dimension(500, 400));
        getContentPane().add(panel);
        panel.add(controlPanel, BorderLayout.SOUTH);
        controlPanel.add(okButton, null);
        panel.add(helpDisplayPanel, BorderLayout.CENTER);
    }

    /**ACtions whenever the ok button is pressed on the dialog.  */
    void okButton_actionPerformed(ActionEvent e) {
        // Hides rather than disposes, so the same dialog can be shown again with another page.
        hide();
    }

    /** Shows the page at the given URL in the help display. */
    public void setPage(URL url) throws IOException {
        // A URL that cannot be read raises IOException to the caller.
        helpDisplayPanel.jEditorPane.setPage(url);
    }

}
