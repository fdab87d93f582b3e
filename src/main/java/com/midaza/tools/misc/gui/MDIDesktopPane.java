/*
 * Extends the Swing desktop pane so that it keeps its own list of child components in the order
 * they were added, separate from the container's child order. addImpl appends each new child, and
 * remove records where a child sat. When that same child is added back, it returns to its old
 * slot. getAllFramesInOrder and the next/previous frame methods walk this list, treating a desktop
 * icon as the frame it stands for. cascadeFrames and tileFrames instead size and place whatever
 * getAllFrames returns.
 */
package com.midaza.tools.misc.gui;

import java.awt.Component;
import java.beans.PropertyVetoException;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

public class MDIDesktopPane
    extends JDesktopPane
{
  /**
   * Pixel step, 27, between cascaded frames; cascadeFrames also takes it once per frame off the
   * available width and height.
   */
  private static int FRAME_OFFSET = 30 - 3;
  /**
   * Insertion-ordered children; it may hold desktop icons and other components as well as frames.
   */
  private LinkedList componentList = new LinkedList();
  private Component lastRemovedComp;
  private int lastRemovedIndex;

  protected void addImpl(Component comp, Object constraints, int index)
  {
    // A component that remove just took out goes back at its recorded index, so briefly removing
    // and re-adding a child keeps its place in the cycling order.
    if (comp == lastRemovedComp)
    {
      componentList.add(lastRemovedIndex, comp);
    }
    else
    {
      componentList.add(comp);
      // A PInternalFrame gets a reference to this pane, which its getDesktopPane then returns.
      if (comp instanceof PInternalFrame)
        ( (PInternalFrame) comp).setDesktopPane(this); //We need this for easy access of the internalFrame!
    }
    super.addImpl(comp,constraints,index);
  }

  public void cascadeFrames()
  {
    int x = 0;
    int y = 0;
    JInternalFrame allFrames[] = getAllFrames();

    // Get the available width and height for the frames.
    int height = getBounds().height - 5 - allFrames.length * FRAME_OFFSET;

    // For example, a 800x600 pane with 3 frames gives each frame 800-5-81=714 by 600-5-81=514, so
    // the last one placed, at (54,54), still ends inside the pane.
    int width = getBounds().width - 5 - allFrames.length * FRAME_OFFSET;

    // Walks the array from its end, so the first entry is placed last, at the largest offset.
    for (int i = allFrames.length - 1; i >= 0; i--)
    {
      allFrames[i].setSize(width, height);
      allFrames[i].setLocation(x, y);
      x = x + FRAME_OFFSET;
      y = y + FRAME_OFFSET;
    }
  }

  /**
   * Return all frames in the desktop pane in the order that they were added.
   */
  public JInternalFrame[] getAllFramesInOrder()
  {
    Vector vFrames = new Vector(10);
    JInternalFrame framesInOrder[];

    int size = componentList.size();

    for (int i = 0; i < size; i++)
    {
      // Icons are mapped back to their frame so iconified frames still appear, and an icon without
      // a frame is skipped.
      Object obj = componentList.get(i);
      if (obj instanceof JInternalFrame)
      {
        vFrames.addElement(obj);
      }
      else if (obj instanceof JInternalFrame.JDesktopIcon)
      {
        JInternalFrame frame = ((JInternalFrame.JDesktopIcon) obj).getInternalFrame();
        if (frame != null)
          vFrames.addElement(frame);
      }
    }

    framesInOrder = new JInternalFrame[vFrames.size()];
    vFrames.copyInto(framesInOrder);

    return framesInOrder;
  }

  public void nextFrameToFront()
  {
    JInternalFrame[] allFrames = getAllFrames();
    Object obj;
    if (allFrames.length == 0)
      return;

    for (int i = 0; i < allFrames.length; i++)
    {
      // Find the frame which is currently selected
      if (allFrames[i].isSelected())
      {
        // Steps to the next list entry, wrapping at the end; with 3 entries and the selected one
        // at index 2, (2+1)%3 gives 0.
        int index = (componentList.indexOf(allFrames[i]) + 1) % componentList.size();
        try
        {
          obj = componentList.get(index);
          JInternalFrame frame = null;
          // If the next entry is neither a frame nor an icon, the method still returns, and
          // nothing new is selected.
          if (obj instanceof JInternalFrame)
          {
            frame = (JInternalFrame)obj;
          }
          else if (obj instanceof JInternalFrame.JDesktopIcon)
          {
            frame = ((JInternalFrame.JDesktopIcon) obj).getInternalFrame();
          }

          if (frame != null)
          {
            // Deiconifying first means a minimised frame is restored before it is selected.
            frame.setIcon(false);
            // The selected frame is now uniconified. Select it.
            frame.setSelected(true);
          }
          // Leave, so only one gets selected
          return;
        }
        catch (PropertyVetoException e)
        {
        }
      }
    }

    // No frame could be brought to front. Select the first frame.
    try
    {
      // Reached when no frame is selected, or when a veto stopped each attempt; the first frame
      // from getAllFrames is then restored and selected.
      allFrames[0].setIcon(false);
      allFrames[0].setSelected(true);
    }
    catch (PropertyVetoException e)
    {
    }
  }

  public void previousFrameToFront()
  {
    JInternalFrame[] allFrames = getAllFrames();
    Object obj;
    if (allFrames.length == 0)
      return;

    for (int i = 0; i < allFrames.length; i++)
    {
      // Find the frame which is currently selected
      if (allFrames[i].isSelected())
      {
        int index = componentList.indexOf(allFrames[i]);
        // Steps back one entry, wrapping from index 0 to the last entry; an index of -1 from
        // indexOf also lands on the last entry.
        index = index > 0 ? index - 1 : componentList.size() - 1;
        try
        {
          obj = componentList.get(index);
          JInternalFrame frame = null;
          if (obj instanceof JInternalFrame)
          {
            frame = (JInternalFrame)obj;
          }
          else if (obj instanceof JInternalFrame.JDesktopIcon)
          {
            frame = ( (JInternalFrame.JDesktopIcon) obj).getInternalFrame();
          }

          if (frame != null)
          {
            frame.setIcon(false);
            // The selected frame is now uniconified. Select it.
            frame.setSelected(true);
          }
          // Leave, so only one gets selected
          return;
        }
        catch (PropertyVetoException e)
        {
        }
      }
    }

    // No frame could be brought to front. Select the first frame.
    try
    {
      allFrames[0].setIcon(false);
      allFrames[0].setSelected(true);
    }
    catch (PropertyVetoException e)
    {
    }
  }

  public void remove(Component comp)
  {
    // Recorded before the component leaves the list, because indexOf is only meaningful while it
    // is still there; addImpl uses both values to restore it.
    lastRemovedComp = comp;
    lastRemovedIndex = componentList.indexOf(comp);
    componentList.remove(comp);
    super.remove(comp);
  }

  public void tileFrames()
  {
    JInternalFrame allFrames[] = getAllFrames();
    // The empty check also keeps the height division below from dividing by zero.
    if (allFrames.length == 0)
      return;
    int y = 0;
    // Integer division: 601 pixels over 4 frames gives 150 each, at y 0, 150, 300 and 450, leaving
    // a 1 pixel strip at the bottom.
    int height = getBounds().height / allFrames.length;

    for (int i = 0; i < allFrames.length; i++)
    {
      allFrames[i].setSize(getBounds().width, height);
      allFrames[i].setLocation(0, y);
      y = y + height;
    }
  }

}
