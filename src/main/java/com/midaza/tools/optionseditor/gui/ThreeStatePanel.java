/*
 * Presents a boolean setting as yes, no or use-default radio buttons plus a label showing the
 * effective value. defaultValue is what the default choice stands for, so isActualValue folds the
 * default button into true or false, and actualIsDefault records whether the default is in use.
 * Callers set defaultValue, actualIsDefault and the explicit value, then call init, which selects
 * the buttons and runs makeValid to refresh the label and resync actualIsDefault. A user click
 * runs makeValid and then passes the ActionEvent on to the registered ActionListeners.
 * Programmatic setSelected calls fire no ActionEvent, so setup notifies no one.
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

public class ThreeStatePanel extends JPanel {
  static final boolean TRACE_EVENTS = false;
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel radioButtonPanel = new JPanel();
  JRadioButton defaultButton = new JRadioButton();
  JRadioButton noButton = new JRadioButton();
  JRadioButton yesButton = new JRadioButton();
  JPanel displayStatePanel = new JPanel();
  JLabel stateLabel = new JLabel();
  BorderLayout borderLayout2 = new BorderLayout();
  BorderLayout borderLayout3 = new BorderLayout();
  Border border1;
  TitledBorder titledBorder;
  /**
   * The value the default choice stands for; it decides how a selected default button is reported
   * by isActualValue.
   */
  private boolean defaultValue;
  /**
   * Set by callers before init, then overwritten by makeValid with whether the default button is
   * selected.
   */
  private boolean actualIsDefault;
  private transient Vector actionListeners;
  private String trueDisplay;
  private String falseDisplay;
  /**
   * Text shown instead of the value while the panel is disabled; null keeps showing the value.
   */
  private String disabledDisplay = null;

  public ThreeStatePanel() {
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void addActionListener(ActionListener l) {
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
      Vector listeners = actionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((ActionListener) listeners.elementAt(i)).actionPerformed(e);
      }
    }
  }

  public String getDefaultLabel() {
    return defaultButton.getText();
  }

  public String getDefaultToolTip() {
    return defaultButton.getToolTipText();
  }

  public String getDisabledDisplay() {
    return disabledDisplay;
  }

  public String getFalseDisplay() {
    // A null or empty display text falls back to the button label, so with no false display set
    // the label reads "no".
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

  private String getStateLabel() {
    return stateLabel.getText();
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

  public void init() {
    // A hidden default button cannot be selected, so while it is hidden the stored flag is ignored
    // and yes or no is chosen instead.
    boolean useDefault = actualIsDefault && defaultVisible;
    // isActualValue reads the buttons as they are now, so setActualValue must have run first.
    yesButton.setSelected(!useDefault && isActualValue());
    noButton.setSelected(!useDefault && !isActualValue());
    defaultButton.setSelected(useDefault);
    makeValid();
  }

  public boolean isActualIsDefault() {
    // Without a visible default button, the result is also true when the explicit choice equals
    // defaultValue: with defaultValue true and yes selected, this returns true even though
    // makeValid cleared actualIsDefault.
    return actualIsDefault
        || (!defaultVisible
        && (defaultValue ? yesButton.isSelected() : noButton.isSelected()));
  }

  public boolean isActualValue() {
    // Example: with defaultValue true, yes or default gives true and only no gives false; with
    // defaultValue false, only yes gives true.
    return (defaultValue) ? !noButton.isSelected() : yesButton.isSelected();
  }

  public boolean isDefaultValue() {
    return defaultValue;
  }

  void jbInit() throws Exception {
    border1 = BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134));
    // The placeholder title is cleared below; setTitle supplies the real one.
    titledBorder = new TitledBorder(border1, "propertyName");
    this.setLayout(borderLayout1);
    defaultButton.setToolTipText(
        "Use the implicitly specified value from the surrouding scope");
    defaultButton.setSelected(true);
    defaultButton.setText("Use default");
    defaultButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        stateChange(e);
      }
    });
    noButton.setToolTipText("Set value explicitly to 'false'");
    noButton.setText("no");
    noButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        stateChange(e);
      }
    });
    yesButton.setToolTipText("Set value explicitly to 'true'");
    yesButton.setText("yes");
    yesButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        stateChange(e);
      }
    });
    stateLabel.setToolTipText("The current value");
    stateLabel.setText("-");
    displayStatePanel.setLayout(borderLayout2);
    radioButtonPanel.setLayout(borderLayout3);
    this.setBorder(titledBorder);
    titledBorder.setTitle("");
    add(radioButtonPanel, BorderLayout.WEST);
    radioButtonPanel.add(yesButton, BorderLayout.WEST);
    radioButtonPanel.add(noButton, BorderLayout.CENTER);
    radioButtonPanel.add(defaultButton, BorderLayout.EAST);
    add(displayStatePanel, BorderLayout.EAST);
    displayStatePanel.add(stateLabel, BorderLayout.CENTER);
    // Grouping makes the three buttons mutually exclusive, so selecting one clears the others.
    ButtonGroup g = new ButtonGroup();
    g.add(yesButton);
    g.add(noButton);
    g.add(defaultButton);
  }

  public void makeValid() {
    // Shows disabledDisplay only while the panel is disabled and a text is set; otherwise it shows
    // the display text of the effective value.
    setStateLabel(!isEnabled() && disabledDisplay != null
                  ? disabledDisplay
                  : (isActualValue() ? getTrueDisplay() : getFalseDisplay()));
    // Recomputed after the label so the flag follows the button state; with the default button
    // hidden, it becomes false.
    actualIsDefault = defaultButton.isSelected();
  }

  public synchronized void removeActionListener(ActionListener l) {
    Vector v;
    if ((actionListeners != null) && actionListeners.contains(l)) {
      v = (Vector) actionListeners.clone();
      v.removeElement(l);
      actionListeners = v;
    }
  }

  public void setActualIsDefault(boolean actualIsDefault) {
    this.actualIsDefault = actualIsDefault;
  }

  /**
   * Selects the explicit yes or no; a later init decides whether the default button takes over.
   */
  public void setActualValue(boolean isActual) {
    defaultButton.setSelected(false);
    yesButton.setSelected(isActual);
    noButton.setSelected(!isActual);
  }

  public void setDefaultLabel(String label) {
    defaultButton.setText(label);
  }

  public void setDefaultToolTip(String toolTip) {
    defaultButton.setToolTipText(toolTip);
  }

  public void setDefaultValue(boolean defaultCheckValue) {
    this.defaultValue = defaultCheckValue;
  }

  private boolean defaultVisible=true;
  /**
   * Removing the button from the layout leaves it in the button group, and init ignores
   * actualIsDefault while the button is hidden.
   */
  public void setDefaultVisible(boolean visible) {
    defaultVisible=visible;
    if( visible ) radioButtonPanel.add(defaultButton, BorderLayout.EAST);
    else radioButtonPanel.remove(defaultButton);
  }

  public void setDisabledDisplay(String disabledDisplay) {
    this.disabledDisplay = disabledDisplay;
  }

  /**
   * Disables the buttons along with the panel; the label keeps its text until makeValid runs.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    yesButton.setEnabled(enabled);
    noButton.setEnabled(enabled);
    defaultButton.setEnabled(enabled);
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
   * The label and flag are updated before listeners run, so listeners read the new state.
   */
  private void stateChange(ActionEvent e) {
    makeValid();
    fireActionPerformed(e);
  }
}
