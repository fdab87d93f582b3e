/*
 * Collects output messages as components stacked vertically in a scrollable area, and notifies
 * change listeners after each one is added. Listener handling follows the same copy-on-write
 * scheme as the other panels.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.BoxLayout2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OutputCollectionPanel extends JPanel { 
  BorderLayout borderLayout1 = new BorderLayout();
  JScrollPane jScrollPane = new JScrollPane();
  JPanel outerPanel = new JPanel();
  JPanel mainPanel = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  BoxLayout2 boxLayout21 = new BoxLayout2();

  private transient Vector changeListeners;
  public OutputCollectionPanel() {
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
  /**
   * invalidate marks the layout stale, and the new row appears once something validates the
   * hierarchy. Each call fires exactly one ChangeEvent with this panel as its source.
   */
  public void addOutput(Component outputMessage) {
    mainPanel.add(outputMessage);
    invalidate();
    fireStateChanged(new ChangeEvent(this));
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

  void jbInit() throws Exception {
    this.setLayout(borderLayout1);
    outerPanel.setLayout(borderLayout2);
    mainPanel.setLayout(boxLayout21);
    // vertical axis
    boxLayout21.setAxis(1);
    this.add(jScrollPane, BorderLayout.CENTER);
    jScrollPane.getViewport().add(outerPanel, null);
    // Placing the stack at the north of a border layout keeps rows packed at the top at their
    // preferred heights, rather than stretched across the viewport.
    outerPanel.add(mainPanel, BorderLayout.NORTH);
  }

  public synchronized void removeChangeListener(ChangeListener l) {
    if (changeListeners != null && changeListeners.contains(l)) {
      Vector v = (Vector)changeListeners.clone();
      v.removeElement(l);
      changeListeners = v;
    }
  }
}
