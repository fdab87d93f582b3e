/*
 * Dialog that lists inconsistencies in an OutputCollectionPanel and asks whether to correct them.
 * Yes, No and Cancel each store a code in choice (0, 1 or 2) and dispose the dialog. The caller
 * reads that code with getChoice once the dialog has closed. The initial value of 2 means closing
 * the window any other way counts as Cancel. setOutputCollectionPanel replaces the placeholder
 * panel with the caller's content.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.optionseditor.gui.OutputCollectionPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

//==============================================================================
public class CleanupDialog extends JDialog 
{
  //----------------------------------------------------------------------------
  private int choice = 2;

  //----------------------------------------------------------------------------
  public CleanupDialog()
  {
    // No owner and not modal; this form is used only by main for a standalone display.
    this(null, false);
  }
  //----------------------------------------------------------------------------
  JPanel mainPanel = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JLabel messageLabel = new JLabel();
  OutputCollectionPanel outputCollectionPanel = new OutputCollectionPanel();
  JPanel controlPanel = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel buttonPanel = new JPanel();
  JButton correctButton = new JButton();
  JButton continueButton = new JButton();
  JButton cancelButton = new JButton();
  JPanel explanationPanel = new JPanel();
  JLabel expLabel1 = new JLabel();
  JLabel expLabel2 = new JLabel();
  GridLayout gridLayout1 = new GridLayout();
  JLabel expLabel3 = new JLabel();
  public CleanupDialog(Frame frame, boolean modal)
  {
    super(frame, "", modal);
    try
    {
      // An exception from jbInit is only printed, which can leave the dialog partly built.
      jbInit();
      // Pressing Enter chooses Yes, the option that removes obsolete options.
      getRootPane().setDefaultButton(correctButton);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  void cancelButton_actionPerformed(ActionEvent e)
  {
    choice = 2;
    dispose();
  }

  void continueButton_actionPerformed(ActionEvent e)
  {
    choice = 1;
    dispose();
  }

  void correctButton_actionPerformed(ActionEvent e)
  {
    choice = 0;
    dispose();
  }

  /**
   * Meaningful only after the dialog is closed; while open it still reports the initial 2
   * (Cancel).
   */
  public int getChoice()
  {
    return choice;
  }

  void jbInit() throws Exception
  {
    mainPanel.setLayout(borderLayout1);
    messageLabel.setText("The following inconsistencies have been found:");
    controlPanel.setLayout(borderLayout2);
    correctButton.setToolTipText("Removes obsolete options.");
    correctButton.setMnemonic('Y');
    correctButton.setText("Yes");
    correctButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        correctButton_actionPerformed(e);
      }
    });
    continueButton.setToolTipText("Leave options as they are.");
    continueButton.setMnemonic('N');
    continueButton.setText("No");
    continueButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        continueButton_actionPerformed(e);
      }
    });
    cancelButton.setMnemonic('C');
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancelButton_actionPerformed(e);
      }
    });
    expLabel1.setText("Do you wish an attempt to correct these issues for you now?");
    expLabel2.setText("If you choose yes, this may result in deletions.");
    explanationPanel.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    // Zero rows with one column lets the grid grow by one row per label, stacking the three
    // explanations vertically.
    gridLayout1.setRows(0);
    expLabel3.setText("If you choose no, this might result in subseqent errors or superflous options.");
    getContentPane().add(mainPanel);
    mainPanel.add(messageLabel, BorderLayout.NORTH);
    mainPanel.add(outputCollectionPanel, BorderLayout.CENTER);
    mainPanel.add(controlPanel, BorderLayout.SOUTH);
    controlPanel.add(buttonPanel, BorderLayout.CENTER);
    buttonPanel.add(correctButton, null);
    buttonPanel.add(continueButton, null);
    buttonPanel.add(cancelButton, null);
    controlPanel.add(explanationPanel, BorderLayout.NORTH);
    explanationPanel.add(expLabel1, null);
    explanationPanel.add(expLabel2, null);
    explanationPanel.add(expLabel3, null);
  }
  public static void main(String[] args)
  {
    CleanupDialog cleanupDialog = new CleanupDialog();
    cleanupDialog.pack();
    cleanupDialog.show();
  }
  /**
   * The caller's panel replaces the current one in the centre slot, and validate lays the dialog
   * out again. Any earlier pack may not match the new size.
   */
  public void setOutputCollectionPanel(OutputCollectionPanel panel)
  {
    mainPanel.remove(outputCollectionPanel);
    outputCollectionPanel = panel;
    mainPanel.add(outputCollectionPanel, BorderLayout.CENTER);
    validate();
  }
}
//==============================================================================
