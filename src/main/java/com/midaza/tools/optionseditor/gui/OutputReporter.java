/*
 * Receives compilation messages, turns each into a label appended to an OutputCollectionPanel, and
 * keeps counts per severity. Every report goes through the private two-argument report, which adds
 * the label and fires a ChangeEvent. The public overloads bump a counter only after that, so a
 * listener reading the counts during the event sees the values from before this message.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.OutputMessage;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OutputReporter implements CompilationOutputReporter {
  private int errors = 0;
  private int warnings = 0;
  private int infos = 0;
  private OutputCollectionPanel outputPanel;

  private transient Vector changeListeners;

  public OutputReporter(OutputCollectionPanel out) {
    this.outputPanel = out;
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
   * Progress ticks are ignored.
   */
  public void clockTick(String shortMessage) {
  }

  protected void fireStateChanged(ChangeEvent changeEvent) {
    if (changeListeners == null) {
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

  private Component getComponent(String aMessage, FileLocation aFileLocation) {
    // With a location the text reads "At <location>: <message>"; without one it is just the
    // message.
    JLabel l = new JLabel(aFileLocation!=null ? new StringBuffer("At ").append(aFileLocation.toString()).append(": ").append(aMessage).toString() : aMessage);
    return l;
  }

  public int getNumberOfCompilationErrors() {
    return errors;
  }

  /**
   * The sum of all three counters: with 1 warning, 2 errors and 3 infos it returns 6.
   */
  public int getNumberOfCompilationMessages() {
    return infos + warnings + errors;
  }

  public int getNumberOfCompilationWarnings() {
    return warnings;
  }

  public OutputCollectionPanel getOutputPanel() {
    return outputPanel;
  }

  public synchronized void removeChangeListener(ChangeListener l) {
    if (changeListeners != null && changeListeners.contains(l)) {
      Vector v = (Vector)changeListeners.clone();
      v.removeElement(l);
      changeListeners = v;
    }
  }

  public void report(OutputMessage message) {
    report(message.getMessage(), message.getFileLocation());
    // severity: 1 = warning, 2 = error, anything else = info
    switch (message.getSeverity()) {
      case 1:
        ++warnings;
        break;
      case 2:
        ++errors;
        break;
      default:
        ++infos;
    }
  }

  /**
   * An exception counts as an error and is shown by its toString, with no location.
   */
  public void report(Exception exception) {
    report(exception.toString(), null);
    ++errors;
  }

  /**
   * Plain strings count as infos.
   */
  public void report(String aMessage) {
    report(aMessage, null);
    ++infos;
  }

  private void report(String aMessage, FileLocation aFileLocation) {
    // outputPanel must be set. The panel fires its own change event first, then this reporter
    // fires one with itself as the source.
    outputPanel.addOutput(getComponent(aMessage, aFileLocation));
    fireStateChanged(new ChangeEvent(this));
  }


  public void setOutputPanel(OutputCollectionPanel anOutputPanel) {
    outputPanel = anOutputPanel;
  }
}
