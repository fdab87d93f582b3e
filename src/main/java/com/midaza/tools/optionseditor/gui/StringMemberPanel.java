/*
 * Edits whether a String member is stored as Unicode or as ISO-Latin1, using a ThreeStatePanel
 * whose third choice defers to the class's setting. load copies the default, the use-default flag
 * and the explicit value from the MemberConfiguration into the sub-panel. save copies the
 * sub-panel's result back, and both methods do nothing while no model is set. Each user choice in
 * the sub-panel is passed on to this panel's ChangeListeners with this panel as the source.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.MemberConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StringMemberPanel extends JPanel {
  private static final boolean TRACE_EVENTS = false;
  ThreeStatePanel unicodeThreeStatePanel = new ThreeStatePanel();
  private MemberConfiguration configModel;
  VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
  /**
   * Copy-on-write list: the listener methods replace it with a modified clone and never change it
   * in place.
   */
  private transient Vector changeListeners;

  public StringMemberPanel() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void addChangeListener(ChangeListener l) {
    Vector v = (changeListeners == null)
        ? new Vector(2)
        : (Vector) changeListeners.clone();
    // Adding a listener that is already present leaves the list untouched.
    if (!v.contains(l)) {
      v.addElement(l);
      changeListeners = v;
    }
  }

  protected void fireStateChanged(ChangeEvent e) {
    if (changeListeners != null) {
      // Reads the field once, so listeners added or removed during the loop take effect from the
      // next event.
      Vector listeners = changeListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
      }
    }
  }

  public MemberConfiguration getConfigModel() {
    return configModel;
  }

  void jbInit() throws Exception {
    this.setLayout(verticalFlowLayout1);
    unicodeThreeStatePanel.setTrueLabel("Unicode");
    unicodeThreeStatePanel.setFalseLabel("ISO-Latin1");
    unicodeThreeStatePanel.setTitle("String Storage Code Set");
    unicodeThreeStatePanel.setTrueToolTip("Store this String field as unicode");
    unicodeThreeStatePanel.setFalseToolTip(
        "Store this String field as 8-bit ISO-Latin1");
    unicodeThreeStatePanel.setTrueDisplay("Unicode");
    unicodeThreeStatePanel.setFalseDisplay("ISO-Latin1");
    unicodeThreeStatePanel.setDefaultToolTip("Use class' unicode setting");
    unicodeThreeStatePanel.addActionListener(new java.awt.event.ActionListener() {

      public void actionPerformed(ActionEvent e) {
        unicodeThreeStatePanel_actionPerformed(e);
      }
    });
    add(unicodeThreeStatePanel, null);
  }

  public void load() {
    if (configModel != null) {
      // Order matters: setActualValue deselects the default button, so init must run last to
      // reselect it from the use-default flag and to refresh the state label.
      unicodeThreeStatePanel.setDefaultValue(configModel.getUnicodeDefault());
      unicodeThreeStatePanel.setActualIsDefault(
          configModel.getUnicodeIsDefault());
      unicodeThreeStatePanel.setActualValue(configModel.getUnicode());
      unicodeThreeStatePanel.init();
    }
  }

  /**
   * Does nothing; the sub-panel refreshes its own label on each change.
   */
  void makeValid() {
  }

  public synchronized void removeChangeListener(ChangeListener l) {
    Vector v;
    if ((changeListeners != null) && changeListeners.contains(l)) {
      v = (Vector) changeListeners.clone();
      v.removeElement(l);
      changeListeners = v;
    }
  }

  public void save() {
    if (configModel != null) {
      // Both getters read the sub-panel's current buttons and flag, so the saved pair reflects the
      // last user choice.
      configModel.setUnicodeIsDefault(
          unicodeThreeStatePanel.isActualIsDefault());
      configModel.setUnicode(unicodeThreeStatePanel.isActualValue());
    }
  }

  public void setConfigModel(MemberConfiguration configModel) {
    this.configModel = configModel;
  }

  void unicodeThreeStatePanel_actionPerformed(ActionEvent e) {
    // The source is this panel, not the sub-panel that raised the action.
    fireStateChanged(new ChangeEvent(this));
  }
}
