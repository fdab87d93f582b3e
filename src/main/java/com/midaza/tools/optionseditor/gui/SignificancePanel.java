/*
 * Lets the user either keep the default index significance or type an explicit number of
 * significant characters, and moves that choice between the panel and an IndexMemberConfiguration.
 * setConfigModel must come before load and save, because both use configModel without a null
 * check. load fills the check box and the number field from the model. makeValid then syncs the
 * enabled states and, when the default is chosen, shows defaultSignificance in the field. save
 * writes the choice back, and toggling the check box runs makeValid and then notifies the
 * registered ChangeListeners.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.IndexMemberConfiguration;
import com.midaza.tools.util.gui.WholeNumberField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SignificancePanel extends JPanel {
  /**
   * True when the system property poet.debug.opted is set to any value.
   */
  static final boolean DEBUG = System.getProperty("poet.debug.opted") != null;
  public static final String TEXTFIELD_TOOLTIP =
      "The number of characters distinguished in indexes.";
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel sMainPanel = new JPanel();
  JLabel sLabel = new JLabel();
  JPanel sHelpPanel = new JPanel();
  VerticalFlowLayout verticalFlowLayout2 = new VerticalFlowLayout();
  WholeNumberField sTextField = new WholeNumberField();
  JCheckBox sDefaultCheckBox = new JCheckBox();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel sPanel = new JPanel();
  /**
   * Shown in the field by makeValid while the default check box is selected; save never writes it
   * to the model.
   */
  private int defaultSignificance;
  /**
   * Copy-on-write list: add and remove swap in a modified clone, so a notification loop holding
   * the old reference is unaffected by registrations made during it.
   */
  private transient Vector changeListeners;
  javax.swing.border.TitledBorder sBorder;
  javax.swing.border.TitledBorder sBorder1;
  TitledBorder titledBorder1;
  private IndexMemberConfiguration configModel;
  /**
   * Holds the significance last read by load or last parsed by save; save stores it when the typed
   * text does not parse.
   */
  private int lastValidSignificance;

  public SignificancePanel() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Duplicates are ignored, and the field is replaced only when the listener is actually added.
   */
  public synchronized void addChangeListener(ChangeListener l) {
    Vector v = (changeListeners == null)
        ? new Vector(2)
        : (Vector) changeListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      changeListeners = v;
    }
  }

  protected void fireStateChanged(ChangeEvent e) {
    if (changeListeners != null) {
      Vector listeners = changeListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
      }
    }
  }

  public int getDefaultSignificance() {
    return defaultSignificance;
  }

  public int getMax() {
    return sTextField.getMax();
  }

  void jbInit() throws Exception {
    titledBorder1 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(142, 142, 142)),"Significance");
    sMainPanel.setLayout(borderLayout4);
    this.setLayout(borderLayout1);
    sLabel.setText("      Number of significant characters: ");
    sHelpPanel.setLayout(borderLayout2);
    sTextField.setText("<enter significance>");
    sDefaultCheckBox.setToolTipText("Use default significance.");
    // Starts selected, so until load runs the panel reports that it uses the default.
    sDefaultCheckBox.setSelected(true);
    sDefaultCheckBox.setText("Use default index significance");
    sDefaultCheckBox.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        sDefaultCheckBox_actionPerformed(e);
      }
    });
    sPanel.setLayout(verticalFlowLayout2);
    sPanel.setBorder(titledBorder1);
    add(sPanel, BorderLayout.NORTH);
    sPanel.add(sHelpPanel, null);
    sHelpPanel.add(sDefaultCheckBox, BorderLayout.WEST);
    sPanel.add(sMainPanel, null);
    sMainPanel.add(sLabel, BorderLayout.WEST);
    sMainPanel.add(sTextField, BorderLayout.CENTER);
  }

  /**
   * Leaves the enabled states alone, so makeValid has to run afterwards for the field and label to
   * match the loaded check box.
   */
  public void load() {
    sDefaultCheckBox.setSelected(configModel.getSignificanceIsDefault());
    lastValidSignificance = configModel.getSignificance();
    sLabel.setLabelFor(sTextField);
    sTextField.setText(Integer.toString(lastValidSignificance));
    getMax();
    // The suffix is added only for a real limit: after setMax(32) the tooltip ends in " Must be at
    // most 32.", while a max of Integer.MAX_VALUE leaves the base text alone.
    sTextField.setToolTipText(new StringBuffer(TEXTFIELD_TOOLTIP).append(
        (getMax() < Integer.MAX_VALUE)
        ? new StringBuffer(" Must be at most ").append(getMax()).append(".").
        toString()
        : "").toString());
  }

  public void makeValid() {
    // The field can be edited only while the panel is enabled and the default is not chosen; the
    // check box follows the panel's enabled state alone.
    sTextField.setEnabled(isEnabled() && !sDefaultCheckBox.isSelected());

    // The label is enabled only while the panel is enabled and not using the default
    sLabel.setEnabled(isEnabled() && !sDefaultCheckBox.isSelected());
    sDefaultCheckBox.setEnabled(isEnabled());

    // Overwrites whatever was typed, so unchecking the box later leaves the default value in the
    // field as the starting point.
    if (sDefaultCheckBox.isSelected()) {
      sTextField.setValue(getDefaultSignificance());
    }
  }

  public synchronized void removeChangeListener(ChangeListener l) {
    Vector v;
    if ((changeListeners != null) && changeListeners.contains(l)) {
      v = (Vector) changeListeners.clone();
      v.removeElement(l);
      changeListeners = v;
    }
  }

  void sDefaultCheckBox_actionPerformed(ActionEvent e) {
    makeValid();
    // The ActionEvent itself becomes the ChangeEvent's source, so listeners receive the event
    // object rather than this panel.
    fireStateChanged(new ChangeEvent(e));
  }

  public void save() {
    boolean selected = sDefaultCheckBox.isSelected();
    configModel.setSignificanceIsDefault(selected);
    // With the default chosen only the flag is saved, and the stored significance is left
    // unchanged.
    if (!selected) {
      try {
        lastValidSignificance = Integer.parseInt(sTextField.getText());
      }
      catch (Exception e) {
        System.err.println(
            "Could not set index member significance, using '" +
            lastValidSignificance + "' instead: " + e);
      }
      configModel.setSignificance(lastValidSignificance);
    }
  }

  public void setConfigModel(IndexMemberConfiguration configModel) {
    this.configModel = configModel;
  }

  public void setDefaultSignificance(int defaultSignificance) {
    this.defaultSignificance = defaultSignificance;
  }

  public void setMax(int max) {
    // Forwards the limit to the number field; load reads it back for the tooltip, so call this
    // before load.
    this.sTextField.setMax(max);
  }
}
