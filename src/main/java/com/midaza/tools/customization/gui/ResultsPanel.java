/*
 * Lays out two fixed explanatory labels stacked above a scrolling, read-only table of item and
 * detail rows. ResultsDialog reaches the table model field directly to append rows.
 */
package com.midaza.tools.customization.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ResultsPanel extends JPanel {
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel mainPanel = new JPanel();
  JScrollPane resultsScrollPane = new JScrollPane();
  JTable resultsTable = new JTable();
  BorderLayout borderLayout2 = new BorderLayout();
  ResultsTableModel resultsTableModel = new ResultsTableModel();
  JPanel MsgPanel = new JPanel();
  JLabel messageLabel = new JLabel();
  GridLayout gridLayout1 = new GridLayout();
  JLabel jLabel1 = new JLabel();

  void jbInit() throws Exception {
    this.setLayout(borderLayout1);
    mainPanel.setLayout(borderLayout2);
    resultsTable.setModel(resultsTableModel);
    messageLabel.setText("The following problems occured during customization.");
    MsgPanel.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    // One column and two rows stack the two labels vertically in the north area.
    gridLayout1.setRows(2);

    jLabel1.setText("Please rerun the IDE Customization Tool later.");
    this.add(mainPanel, BorderLayout.CENTER);
    mainPanel.add(resultsScrollPane, BorderLayout.CENTER);

    this.add(MsgPanel, BorderLayout.NORTH);
    MsgPanel.add(messageLabel, null);
    MsgPanel.add(jLabel1, null);
    resultsScrollPane.getViewport().add(resultsTable, null);
  }

  /**
   * Builds the layout at construction; an exception is printed and swallowed, so construction does
   * not fail on it.
   */
  public ResultsPanel() {
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}
