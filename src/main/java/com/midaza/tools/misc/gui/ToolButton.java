/*
 * A compact 20x20 toolbar button that shows only an Action's small icon and passes its clicks to
 * that Action. It also listens to the Action's property changes. That way it follows the Action's
 * enabled state, and its tooltip is refreshed when the name changes.
 */
package com.midaza.tools.misc.gui;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class ToolButton
    extends JButton 
    implements PropertyChangeListener
{
  Action action;

  public static final Dimension size = new Dimension(20,20);

    public ToolButton(Action action)
    {
      // The text is null, so the button is icon-only; the Action's name appears only as a fallback
      // tooltip.
      super(null, (Icon) action.getValue(Action.SMALL_ICON));

      this.action = action;
      addActionListener(action);
      // The Action now holds a reference to this button as a listener.
      action.addPropertyChangeListener(this);

      setPreferredSize(size);
      setMaximumSize(size);
      setMinimumSize(size);

      setBorderPainted(false);

      update();
    }

    public void propertyChange(PropertyChangeEvent e)
    {
      // Enabled changes are mirrored straight away; the new value is unboxed, so it must be a
      // Boolean.
      if(e.getPropertyName().equals("enabled"))
      {
        setEnabled((Boolean)e.getNewValue());
      }
      else if(e.getPropertyName().equals(Action.NAME))
      {
        setName((String)e.getNewValue());
        update();
      }
    }

    private void update()
    {
      setEnabled(action.isEnabled());
      // Tooltip priority: long description, then short description, then name; if all three are
      // null the tooltip is cleared.
      String tip = (String) action.getValue(Action.LONG_DESCRIPTION);
      if (tip == null)
        tip = (String) action.getValue(Action.SHORT_DESCRIPTION);

      if (tip == null)
        tip = (String) action.getValue(Action.NAME);

      setToolTipText(tip);

    }
}
