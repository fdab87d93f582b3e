/*
 * Shows HTML help as read-only text in a scroll pane that fills the whole panel; HelpDialog loads
 * each page straight into the editor field.
 */
package com.midaza.tools.customization.gui;

import com.borland.jbcl.layout.PaneConstraints;
import com.borland.jbcl.layout.PaneLayout;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel showing read-only HTML help text in a scroll pane.
 */

public class HelpDisplayPanel extends JPanel {
    JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * Left package-visible so HelpDialog.setPage can load a URL into it.
     */
    JEditorPane jEditorPane = new JEditorPane();
    PaneLayout paneLayout1 = new PaneLayout();

    public HelpDisplayPanel() {
        try  {
            // A failure here is only printed, so the panel may be left partly laid out.
            jbInit();
        }
        catch (Exception ex)  {
            ex.printStackTrace();
        }
    }

  void jbInit() throws Exception {
        this.setLayout(paneLayout1);
        jEditorPane.setContentType("text/html");
        jEditorPane.setEditable(false);
        this.setEnabled(true);
        this.setMinimumSize(new Dimension(40, 50));
        this.setToolTipText("");
        // A ROOT constraint with proportion 1.0 gives the scroll pane all of the space.
        this.add(jScrollPane1,
                new PaneConstraints("jScrollPane1", "jScrollPane1",
                PaneConstraints.ROOT, 1.0f));
        jScrollPane1.getViewport().add(jEditorPane, null);
    }
}
