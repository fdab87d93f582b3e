/*
 * Stand-in for the JBuilder layout class of the same name, which no registry
 * serves. It lays out the root pane, the only one the project uses: the
 * component added with PaneConstraints.ROOT fills the container.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

public class PaneLayout implements LayoutManager2
{
    private Component root;

    public void addLayoutComponent(Component comp, Object constraints)
    {
        if (constraints instanceof PaneConstraints
            && PaneConstraints.ROOT.equals(((PaneConstraints)constraints).position))
            root = comp;
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
        if (comp == root)
            root = null;
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return root == null ? new Dimension() : root.getPreferredSize();
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return root == null ? new Dimension() : root.getMinimumSize();
    }

    public Dimension maximumLayoutSize(Container parent)
    {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container parent)
    {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container parent)
    {
        return 0.5f;
    }

    public void invalidateLayout(Container parent)
    {
    }

    public void layoutContainer(Container parent)
    {
        if (root == null)
            return;
        Insets in = parent.getInsets();
        root.setBounds(in.left, in.top, parent.getWidth() - in.left - in.right,
            parent.getHeight() - in.top - in.bottom);
    }
}
