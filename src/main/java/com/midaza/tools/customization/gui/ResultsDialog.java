/*
 * Shows a dialog listing item and detail message pairs in a table, with a button that hides it.
 * listMessages pulls every message from a ResultsReader, appends each one as a row through the
 * embedded ResultsPanel's table model, then shows the dialog.
 */
package com.midaza.tools.customization.gui;

import com.midaza.tools.customization.Message;
import com.midaza.tools.customization.ResultsReader;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ResultsDialog  extends JDialog {
  JPanel mainPanel = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  ResultsPanel resultsPanel = new ResultsPanel();
  JPanel lowerPanel = new JPanel();
  JButton disposeButton = new JButton();
  public ResultsDialog()
  {
    // Defaults to no owner frame and a modal dialog, so show() blocks the caller until the dialog
    // is hidden.
    this( null, "Results", true);
  }
  public ResultsDialog( Frame owner, String title, boolean modal )
  {
    super( owner, title, modal );
    try
    {
      // Components must be added before pack() so the dialog is sized to fit them; a failure is
      // only printed, leaving the dialog partly built.
      jbInit();
      pack();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }


  void addItemAndDetail(Object ts, Object ms) {
    resultsPanel.resultsTableModel.addItemAndDetail(ts, ms);
  }

  void disposeButton_actionPerformed(ActionEvent e) {
    hide();
  }

  void jbInit() throws Exception {
    mainPanel.setLayout(borderLayout1);
    disposeButton.setText("Dispose");
    disposeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        disposeButton_actionPerformed(e);
      }
    });
    getContentPane().add( mainPanel );
    mainPanel.add(resultsPanel, BorderLayout.CENTER);
    mainPanel.add(lowerPanel, BorderLayout.SOUTH);
    lowerPanel.add(disposeButton, null);

  }

  public void listMessages( ResultsReader r )
  {
    Message msgArray[] = r.getMessages();

    for( int i = 0; i<msgArray.length; i++ ) {
      addItemAndDetail( msgArray[i].getItem(), msgArray[i].getDetail() );
    }
    show();
  }

}
