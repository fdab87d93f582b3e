/*
 * Stand-in for the JBuilder layout class of the same name, which no registry
 * serves: a javax.swing.BoxLayout that can be made before its container is
 * known, with the axis set afterwards.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

import javax.swing.BoxLayout;

public class BoxLayout2 implements LayoutManager2
{
    private int axis = BoxLayout.X_AXIS;
    private Container target;
    private BoxLayout layout;

    public void setAxis(int axis)
    {
        this.axis = axis;
        layout = null;
    }

    private BoxLayout layout(Container parent)
    {
        if (layout == null || target != parent)
        {
            target = parent;
            layout = new BoxLayout(parent, axis);
        }
        return layout;
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void addLayoutComponent(Component comp, Object constraints)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return layout(parent).preferredLayoutSize(parent);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return layout(parent).minimumLayoutSize(parent);
    }

    public Dimension maximumLayoutSize(Container parent)
    {
        return layout(parent).maximumLayoutSize(parent);
    }

    public float getLayoutAlignmentX(Container parent)
    {
        return layout(parent).getLayoutAlignmentX(parent);
    }

    public float getLayoutAlignmentY(Container parent)
    {
        return layout(parent).getLayoutAlignmentY(parent);
    }

    public void invalidateLayout(Container parent)
    {
        layout(parent).invalidateLayout(parent);
    }

    public void layoutContainer(Container parent)
    {
        layout(parent).layoutContainer(parent);
    }
}
