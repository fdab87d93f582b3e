/*
 * Adapts a tree of model nodes to Swing's TreeModel, rooted at a ModelRoot built from the classes
 * persistence configuration. Child, count and index queries are forwarded to the ModelNode passed
 * in, and their failures become placeholder values rather than exceptions reaching the view.
 * Events raised by the root are re-fired to every listener registered on this model. clearCache
 * and setIndexesConfiguration are handed straight to the root.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.IndexesConfiguration;
import com.midaza.tools.util.bytecode.InvalidClassFileException;
import com.midaza.tools.util.classmodel.ClassHierarchy;
import com.midaza.tools.util.classmodel.FieldFilter;
import com.midaza.tools.util.classmodel.PersistentFieldFilter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ClassHierarchyModel implements TreeModel{

    static final boolean DEBUG = false;

    private ModelRoot rootObject;

    private Vector listeners;

    private ClassHierarchy classHierarchy;

    private FieldFilter fieldFilter = new PersistentFieldFilter();

    public ClassHierarchyModel(ClassesPersistenceConfiguration classHierarchy)
    {
        this.classHierarchy = classHierarchy;
        rootObject = new ModelRoot(classHierarchy);
        // Bridges the root's events to this model's listeners, so a view registered here hears
        // every change the root reports.
        rootObject.addTreeModelListener(new TreeModelListener(){
            public void treeNodesChanged(TreeModelEvent e)
            {
                fireTreeNodesChanged(e);
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
                fireTreeNodesInserted(e);
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
                fireTreeNodesRemoved(e);
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
                fireTreeStructureChanged(e);
            }
        });
        listeners = new Vector();
    }

    public void addTreeModelListener(TreeModelListener l)
    {
        // Null and an already registered listener are ignored, so each listener receives each
        // event once.
        if ((l != null) && (! listeners.contains(l))) listeners.addElement(l);
    }

    public void clearCache()
    {
        rootObject.clearCache();
    }

    /**
     * Each fire method walks the Vector with an Enumeration, calling listeners in registration
     * order with the same event object.
     */
    public void fireTreeNodesChanged(TreeModelEvent e)
    {
        for(Enumeration k = listeners.elements(); k.hasMoreElements(); )
            ((TreeModelListener)k.nextElement()).treeNodesChanged(e);
    }

    public void fireTreeNodesInserted(TreeModelEvent e)
    {
        for(Enumeration k = listeners.elements(); k.hasMoreElements(); )
            ((TreeModelListener)k.nextElement()).treeNodesInserted(e);
    }

    public void fireTreeNodesRemoved(TreeModelEvent e)
    {
        for(Enumeration k = listeners.elements(); k.hasMoreElements(); )
            ((TreeModelListener)k.nextElement()).treeNodesRemoved(e);
    }

    public void fireTreeStructureChanged(TreeModelEvent e)
    {
        // With tracing on, the event's path is printed before any listener runs, to follow
        // structure changes through the tree.
        if (ModelPiece.TRACE_EVENTS)
        {
            System.out.println("ClassHierarchyModel: fire structure change: " + Arrays.asList(e.getPath()));
        }
        for(Enumeration k = listeners.elements(); k.hasMoreElements(); )
            ((TreeModelListener)k.nextElement()).treeStructureChanged(e);
    }

    public Object getChild(Object parent, int index)
    {
        Object result;
        try {
            // A read failure yields a String placeholder instead of a child; isLeaf reports that
            // String as a leaf, so the view shows the error as a text entry. A parent that is not
            // a ModelNode is not caught here and throws ClassCastException.
            result = ((ModelNode) parent).getChild(index);
        }
        catch (InvalidClassFileException e) {
            result = "<Format error> (ClassHierarchyModel)";
        }
        catch (IOException e) {
            result = "<IO error> (ClassHierarchyModel)";
        }
        return result;
    }

    public int getChildCount(Object parent)
    {
        // Any failure, including a parent that is not a ModelNode, is printed and counted as zero
        // children, so the view shows the parent as empty.
        int result = 0;
        try {
            result = ((ModelNode) parent).getChildCount();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidClassFileException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Errors yield -1. A child that is not found yields the node's own answer, which is -1 for the
     * shown nodes.
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        int result = -1;
        try {
            result = ((ModelNode) parent).getIndexOfChild(child);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidClassFileException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return result;
    }

    public Object getRoot()
    {
        return rootObject;
    }

    public boolean isLeaf(Object node)
    {
        // Only ModelNode objects can have children; fields, databases, indexes and error strings
        // are leaves, while a ModelNode with zero children is still not a leaf.
        return !(node instanceof ModelNode);
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        if (l != null) listeners.removeElement(l);
    }

    public void setIndexesConfiguration(IndexesConfiguration conf)
    {
        rootObject.setIndexesConfiguration(conf);
    }

    /**
     * Edits made in the view are ignored; the model takes no values from it.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }
}
