/*
 * Stand-in for the JBuilder layout class of the same name, which no registry
 * serves. It places the components from top to bottom, each at its preferred
 * height and across the container's width.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager
{
    private int hgap = 5;
    private int vgap = 5;

    public void setHgap(int hgap)
    {
        this.hgap = hgap;
    }

    public int getVgap()
    {
        return vgap;
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return size(parent, false);
    }

    private Dimension size(Container parent, boolean preferred)
    {
        Insets in = parent.getInsets();
        int width = 0;
        int height = vgap;
        for (int i = 0; i < parent.getComponentCount(); i++)
        {
            Component c = parent.getComponent(i);
            if (!c.isVisible())
                continue;
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            width = Math.max(width, d.width);
            height += d.height + vgap;
        }
        return new Dimension(width + 2 * hgap + in.left + in.right, height + in.top + in.bottom);
    }

    public void layoutContainer(Container parent)
    {
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right - 2 * hgap;
        int y = in.top + vgap;
        for (int i = 0; i < parent.getComponentCount(); i++)
        {
            Component c = parent.getComponent(i);
            if (!c.isVisible())
                continue;
            int height = c.getPreferredSize().height;
            c.setBounds(in.left + hgap, y, width, height);
            y += height + vgap;
        }
    }
}
