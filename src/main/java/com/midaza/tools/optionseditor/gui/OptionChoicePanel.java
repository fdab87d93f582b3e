/*
 * Shows a titled combo box of OptionAlternative items, with a label beside it giving the selected
 * item's display name and an explanation tooltip. Callers set the alternatives with
 * setAlternatives, then call init to attach the model and the selection listener. Each selection
 * change refreshes the label and notifies change listeners. The listener list uses the same
 * copy-on-write vectors as the other panels.
 */
package com.midaza.tools.optionseditor.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionChoicePanel extends JPanel {
  /**
   * Null until setAlternatives is called, so getSelectedAlternative, setSelectedAlternative and
   * init need that call first.
   */
  ComboBoxModel comboModel;
  Border border1;
  TitledBorder titledBorder;
  private transient Vector changeListeners;
  JComboBox comboBox = new JComboBox();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel displayLabel = new JLabel();

  public OptionChoicePanel() {
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public synchronized void addChangeListener(ChangeListener l) {
    Vector v = changeListeners == null ? new Vector(2) : (Vector)changeListeners
    .clone();
    if (!v.contains(l)) {
      v.addElement(l);
      changeListeners = v;
    }
  }

  protected void fireStateChanged(ChangeEvent changeEvent) {
    if ( changeListeners == null) {
      return;
    }
    else {
      Vector listeners = changeListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ( (ChangeListener) listeners.elementAt(i)).stateChanged(changeEvent);
      }
    }
  }

  public OptionAlternative getSelectedAlternative() {
    return (OptionAlternative)comboModel.getSelectedItem();
  }

  public String getTitle() {
    return titledBorder.getTitle();
  }

  /**
   * Each call registers one more action listener, so calling it twice would refresh and notify
   * twice per selection.
   */
  public void init() {
    comboBox.setModel(comboModel);
    comboBox.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        updateDisplay();
        // The event source is the combo box, not this panel.
        fireStateChanged(new ChangeEvent(e.getSource()));
      }
    });
    // Shows the initial selection right away. DefaultComboBoxModel preselects the first element of
    // a non-empty vector, while an empty vector leaves no selected item for updateDisplay to read.
    updateDisplay();
  }

  public boolean isEnabled() {
    return super.isEnabled();
  }

  void jbInit() throws Exception {
    border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134, 134, 134));
    titledBorder = new TitledBorder(border1,"theTitle");
    this.setLayout(gridBagLayout1);
    this.setBorder(titledBorder);
    displayLabel.setText("<not initialized>");
    // The combo box takes all extra width in column 0 with 10-pixel side margins, and the label
    // keeps its natural size in column 1.
    this.add(comboBox,
             new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 10, 0, 10), 0, 0));
    this.add(displayLabel,
             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                    ,GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));
  }

  public synchronized void removeChangeListener(ChangeListener l) {
    if (changeListeners != null && changeListeners.contains(l)) {
      Vector v = (Vector)changeListeners.clone();
      v.removeElement(l);
      changeListeners = v;
    }
  }

  /**
   * Replaces the model only; the combo box keeps its old model until init runs again.
   */
  public void setAlternatives(Vector v) {
    comboModel = new DefaultComboBoxModel(v);
  }

  /**
   * Forwarded to the combo box, because disabling a JPanel alone leaves its children active.
   */
  public void setEnabled(boolean b) {
    super.setEnabled(b);
    comboBox.setEnabled(b);
  }

  /**
   * When this changes the selection, JComboBox fires an action event, so a programmatic selection
   * also updates the label and notifies listeners.
   */
  public void setSelectedAlternative(OptionAlternative anAlternative) {
    comboModel.setSelectedItem(anAlternative);
  }

  public void setTitle(String title) {
    titledBorder.setTitle(title);
  }
  private void updateDisplay() {
    OptionAlternative alternative = (OptionAlternative)comboModel.getSelectedItem();
    displayLabel.setText(alternative.getDisplayName());
    displayLabel.setToolTipText(alternative.getShortExplanation());
  }
}
