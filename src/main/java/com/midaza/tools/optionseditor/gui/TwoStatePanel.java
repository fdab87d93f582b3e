/*
 * Presents a boolean setting as a pair of yes and no radio buttons, with a label that repeats the
 * current value as display text. Callers set the value with setActualValue and then call makeValid
 * to refresh the label. A user click does both itself and then passes the ActionEvent on to the
 * registered ActionListeners. Programmatic setSelected calls fire no ActionEvent, so setup
 * notifies no one.
 */
package com.midaza.tools.optionseditor.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class TwoStatePanel extends JPanel {
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel radioButtonPanel = new JPanel();
  JRadioButton noButton = new JRadioButton();
  JRadioButton yesButton = new JRadioButton();
  BorderLayout borderLayout3 = new BorderLayout();
  Border border1;
  TitledBorder titledBorder;
  /**
   * Copy-on-write list: add and remove swap in a modified clone, so a running notification loop
   * keeps its own snapshot.
   */
  private transient Vector actionListeners;
  private String trueDisplay;
  private String falseDisplay;
  /**
   * Starts with no text and stays empty until makeValid first runs.
   */
  JLabel stateLabel = new JLabel();

  public TwoStatePanel() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void addActionListener(ActionListener l) {
    // Duplicates are ignored; the field changes only when a listener is actually added.
    Vector v = (actionListeners == null)
        ? new Vector(2)
        : (Vector) actionListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      actionListeners = v;
    }
  }

  protected void fireActionPerformed(ActionEvent e) {
    if (actionListeners != null) {
      // Reads the field once, so listeners added or removed during the loop take effect from the
      // next event.
      Vector listeners = actionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((ActionListener) listeners.elementAt(i)).actionPerformed(e);
      }
    }
  }

  public String getFalseDisplay() {
    // Example: with no false display set, the label falls back to the button text, which is "no"
    // unless setFalseLabel changed it.
    return (falseDisplay == null || falseDisplay.length() == 0)
        ? getFalseLabel()
        : falseDisplay;
  }

  public String getFalseLabel() {
    return noButton.getText();
  }

  public String getFalseToolTip() {
    return noButton.getToolTipText();
  }

  public String getTitle() {
    return titledBorder.getTitle();
  }

  public String getTrueDisplay() {
    return (trueDisplay == null || trueDisplay.length() == 0)
        ? getTrueLabel()
        : trueDisplay;
  }

  public String getTrueLabel() {
    return yesButton.getText();
  }

  public String getTrueToolTip() {
    return yesButton.getToolTipText();
  }

  public boolean isActualValue() {
    // Neither button is selected after construction, so this returns false until setActualValue or
    // a click selects one.
    return yesButton.isSelected();
  }

  void jbInit() throws Exception {
    border1 = BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134));
    titledBorder = new TitledBorder(border1, "propertyName");
    this.setLayout(borderLayout1);
    noButton.setText("no");
    noButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        stateChange(e);
      }
    });
    yesButton.setToolTipText("");
    yesButton.setText("yes");
    yesButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        stateChange(e);
      }
    });
    radioButtonPanel.setLayout(borderLayout3);
    this.setBorder(titledBorder);
    titledBorder.setTitle("");
    add(radioButtonPanel, BorderLayout.WEST);
    radioButtonPanel.add(yesButton, BorderLayout.WEST);
    radioButtonPanel.add(noButton, BorderLayout.CENTER);
    add(stateLabel, BorderLayout.EAST);
    // Grouping makes the buttons exclusive, so selecting one clears the other.
    ButtonGroup g = new ButtonGroup();
    g.add(yesButton);
    g.add(noButton);
  }

  public void makeValid() {
    setStateLabel(isActualValue() ? getTrueDisplay() : getFalseDisplay());
  }

  public synchronized void removeActionListener(ActionListener l) {
    Vector v;
    if ((actionListeners != null) && actionListeners.contains(l)) {
      v = (Vector) actionListeners.clone();
      v.removeElement(l);
      actionListeners = v;
    }
  }

  /**
   * Changes only the buttons; call makeValid to bring the label in line.
   */
  public void setActualValue(boolean isActual) {
    yesButton.setSelected(isActual);
    noButton.setSelected(!isActual);
  }

  /**
   * Disabling the buttons leaves the label text as it is.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    yesButton.setEnabled(enabled);
    noButton.setEnabled(enabled);
  }

  public void setFalseDisplay(String falseText) {
    falseDisplay = falseText;
  }

  public void setFalseLabel(String name) {
    noButton.setText(name);
  }

  public void setFalseToolTip(String toolTip) {
    noButton.setToolTipText(toolTip);
  }

  private void setStateLabel(String newStateLabel) {
    stateLabel.setText(newStateLabel);
  }

  public void setTitle(String title) {
    titledBorder.setTitle(title);
  }

  public void setTrueDisplay(String trueText) {
    trueDisplay = trueText;
  }

  public void setTrueLabel(String name) {
    yesButton.setText(name);
  }

  public void setTrueToolTip(String toolTip) {
    yesButton.setToolTipText(toolTip);
  }

  /**
   * The label is refreshed before listeners run, so they see the new display text.
   */
  private void stateChange(ActionEvent e) {
    makeValid();
    fireActionPerformed(e);
  }
}
