/*
 * Provides a row of Revert, Cancel and OK buttons, and turns each click into its own event type
 * delivered to separately registered listeners. Listener lists are copy-on-write: add and remove
 * are synchronized and replace the vector with a modified clone. Firing walks whichever vector was
 * current when it started, so a listener can add or remove listeners during dispatch without
 * disturbing the loop. The owner controls whether OK is enabled through setOkAllowed.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.BoxLayout2;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class OkRevertCancelPanel extends JPanel {
  BoxLayout2 boxLayout21 = new BoxLayout2();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JButton revertButton = new JButton();
  /**
   * Each list is created on the first add. Null means no listeners, and firing then does nothing.
   */
  private transient Vector revertListeners;
  private transient Vector cancelListeners;
  private transient Vector applyListeners;

  Component component1;
  private boolean okAllowed;

  public OkRevertCancelPanel() {
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  public synchronized void addApplyListener(ApplyListener l) {
    // Adding the same listener twice is ignored, and the field is replaced only when something was
    // actually added.
    Vector v = applyListeners == null ? new Vector(2) : (Vector)applyListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      applyListeners = v;
    }
  }
  public synchronized void addCancelListener(CancelListener l) {
    Vector v = cancelListeners == null ? new Vector(2) : (Vector)cancelListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      cancelListeners = v;
    }
  }
  public synchronized void addRevertListener(RevertListener l) {
    Vector v = revertListeners == null ? new Vector(2) : (Vector)revertListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      revertListeners = v;
    }
  }

  void cancelButton_actionPerformed(ActionEvent e) {
    fireDataChanged(new CancelEvent(this));
  }

  /**
   * Reading the field once into a local keeps the loop on one snapshot even if a listener is
   * removed mid-dispatch; the two overloads below work the same way.
   */
  protected void fireDataChanged(ApplyEvent aApplyEvent) {
    if ( applyListeners == null) {
      return;
    }
    else {
      Vector listeners = applyListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ( (ApplyListener) listeners.elementAt(i)).dataChanged(aApplyEvent);
      }
    }
  }

  protected void fireDataChanged(CancelEvent aCancelEvent) {
    if ( cancelListeners == null) {
      return;
    }
    else {
      Vector listeners = cancelListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ( (CancelListener) listeners.elementAt(i)).dataChanged(aCancelEvent);
      }
    }
  }

  protected void fireDataChanged(RevertEvent aRevertEvent) {
    if ( revertListeners == null) {
      return;
    }
    else {
      Vector listeners = revertListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ( (RevertListener) listeners.elementAt(i)).dataChanged(aRevertEvent);
      }
    }
  }

  public JButton getOkButton() {
    return okButton;
  }

  /**
   * Reports the button's actual enabled state, so it always reflects the last setOkAllowed call.
   */
  public boolean isOkAllowed() {
    return okButton.isEnabled();
  }

  void jbInit() throws Exception {
    // The glue takes up the spare space between Revert and the Cancel/OK pair.
    component1 = Box.createGlue();
    okButton.setToolTipText("Quit and save.");
    okButton.setText("OK");
    okButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        okButton_actionPerformed(e);
      }
    });
    this.setLayout(boxLayout21);
    cancelButton.setToolTipText("Quit, do not save.");
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        cancelButton_actionPerformed(e);
      }
    });
    revertButton.setToolTipText("Reset to current setting.");
    revertButton.setText("Revert");
    revertButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        revertButton_actionPerformed(e);
      }
    });
    // The add order fixes the on-screen order: Revert, glue, Cancel, OK.
    this.add(revertButton, null);
    this.add(component1, null);
    this.add(cancelButton, null);
    this.add(okButton, null);
  }

  void okButton_actionPerformed(ActionEvent e) {
    fireDataChanged(new ApplyEvent(this));
  }

  public synchronized void removeApplyListener(ApplyListener l) {
    // An unknown or already removed listener leaves the list untouched. Removing the last one
    // leaves an empty vector, not null.
    if (applyListeners != null && applyListeners.contains(l)) {
      Vector v = (Vector)applyListeners.clone();
      v.removeElement(l);
      applyListeners = v;
    }
  }

  public synchronized void removeCancelListener(CancelListener l) {
    if (cancelListeners != null && cancelListeners.contains(l)) {
      Vector v = (Vector)cancelListeners.clone();
      v.removeElement(l);
      cancelListeners = v;
    }
  }

  public synchronized void removeRevertListener(RevertListener l) {
    if (revertListeners != null && revertListeners.contains(l)) {
      Vector v = (Vector)revertListeners.clone();
      v.removeElement(l);
      revertListeners = v;
    }
  }

  void revertButton_actionPerformed(ActionEvent e) {
    fireDataChanged(new RevertEvent(this));
  }

  /**
   * A disabled JButton sends no action events, so disabling OK also stops ApplyEvents.
   */
  public void setOkAllowed(boolean newOkAllowed) {
    okButton.setEnabled(newOkAllowed);
  }
}
