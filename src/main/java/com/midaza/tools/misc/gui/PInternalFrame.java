package com.midaza.tools.misc.gui;

import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * A der MDI gerechte Version einer internen Frame.
 */

public class PInternalFrame
    extends JInternalFrame
{
  /**
   * Set by MDIDesktopPane.addImpl and null until then, so getDesktopPane returns null on any other
   * kind of pane.
   */
  private MDIDesktopPane pane;
  /**
   * Cached on the first closing event so the class is looked up only once.
   */
  static Class internalFrameListenerClass;

  public PInternalFrame(String title, boolean resizable, boolean closable, boolean maximizable, boolean iconifiable)
  {
    super(title,resizable,closable,maximizable,iconifiable);
  }

  /**
   * Loads a class by name, turning a missing class into a NoClassDefFoundError.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * CLOSING goes only to InternalFrameListener entries, one shared event, last listener first;
   * every other id goes to super.
   */
  protected void fireInternalFrameEvent(int id)
  {
    if (id == InternalFrameEvent.INTERNAL_FRAME_CLOSING)
    {
      // Guaranteed to return a non-null array
      Object[] listeners = listenerList.getListenerList();
      // Process the listeners last to first, notifying
      // those that are interested in this event
      // create the event only if we need to
      InternalFrameEvent e = null;
      // The listener list holds (class, listener) pairs, hence the start at length - 2 and the
      // step of 2.
      for (int i = listeners.length - 2; i >= 0; i -= 2)
      {
        if (listeners[i] ==
            (internalFrameListenerClass != null ? internalFrameListenerClass :
             ( internalFrameListenerClass = classForName("javax.swing.event.InternalFrameListener"))))
        {
          if (e == null)
          {
            e = new InternalFrameEvent(this, id);
          }
          ( (InternalFrameListener) listeners[i + 1]).internalFrameClosing(e);
        }
      }
    }
    else
      super.fireInternalFrameEvent(id);
  }

  /**
   * Liefert den aktuellen Desktoppane dieses internalFrames.
   */
  public JDesktopPane getDesktopPane()
  {
    return pane;
  }

  /**
   * Schließt diese InternalFrame.
   */
  public void setClosed(boolean closed)
  {
    // Reopening delegates to super and ignores a veto.
    if (!closed)
    {
      try
      {
        super.setClosed(closed);
      }
      catch (PropertyVetoException e)
      {
        ;
      }
      return;
    }

    // Closing listeners always run first, whatever the close operation.
    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    switch (getDefaultCloseOperation())
    {
      case DO_NOTHING_ON_CLOSE:
        break;
      case HIDE_ON_CLOSE:
        // Hiding fires no CLOSED event and no property change.
        super.setVisible(false);
        break;
      case DISPOSE_ON_CLOSE:
      default:
        // The old value is read from isClosed as it stands before dispose.
        Boolean oldValue = isClosed ? Boolean.TRUE : Boolean.FALSE;
        Boolean newValue = closed ? Boolean.TRUE : Boolean.FALSE;
        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSED);
        firePropertyChange(IS_CLOSED_PROPERTY, oldValue, newValue);
        dispose();
    }
  }

  /**
   * Setzt den aktuellen DesktopPane dieses InternalFrames.
   */
  void setDesktopPane(MDIDesktopPane pane)
  {
    this.pane = pane;
  }

}
