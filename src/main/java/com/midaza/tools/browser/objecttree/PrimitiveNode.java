package com.midaza.tools.browser.objecttree;

import com.midaza.rt.generic.GenericObject;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.List;

import javax.jdo.JDOUserException;
import javax.swing.tree.TreeNode;

/**
 * Tree node class to represent a primitive object (int, char, boolean, ...).
 */
public class PrimitiveNode extends AbstractNode implements TreeNode {
    /**
     * Default constructor.
     * 
     * @param theValue The object to create an <code>PrimitiveNode</code> for.
     * @param theSrv The <code>DBServiceRetriever</code> object to use.
     */
    public PrimitiveNode(final Object theValue, final DBServiceRetriever theSrv) {
        super(theSrv);
        // Kept for the superclass only; getFieldValue reads from the parent each time instead.
        ref2value = new SoftReference(theValue);
    }

    /**
     * Not supported.
     * 
     * @return nothing.
     */
    public Enumeration children() {
        throw new UnsupportedOperationException("Method children() not supported.");
    }

    /**
     * Returns whether this node may have any children.
     * As primitive nodes have no children, <code>false</code> is returned.
     * 
     * @return <code>False</code>, as primitive nodes have no children.
     */
    public boolean getAllowsChildren() {
        return false;
    }

    /**
     * Returns the child node specified by the index.
     * <code>Null</code> is returned, as primitive nodes have no children.
     * 
     * @param idx The index of the node to return.
     * @return <code>Null</code>, as primitive nodes have no children.
     */
    public TreeNode getChildAt(final int idx) {
        // Returns null instead of throwing, since there are never children.
        return null;
    }

    /**
     * Returns the number of children of this Node.
     * Always zero for this class.
     *
     * @return The value <code>0</code> as this node has no children.
     */
    public int getChildCount() {
        return 0;
    }

    /**
     * Returns the single value of this Node, taken from the parent's value at this node's index.
     *
     * @return The object represented by this PrimitiveNode.
     */
    public Object getFieldValue() {
        // The value is read fresh from the parent using this node's index, so it reflects the
        // parent's current state.
        final Object parentValue = ((AbstractNode)parentNode).getValue();
        if (parentValue instanceof GenericObject) {
            try {
                final GenericObject argGO = (GenericObject)parentValue;
                // For a GenericObject parent, index is the field number.
                return argGO.getField(index);
            } catch (final JDOUserException urx) {
                // The exception message is returned as the value, so the tree shows the error text
                // instead of failing.
                return urx.getMessage();
            }
        } else {
            // Any parent that is not a GenericObject must be a CollectionNode whose value is a
            // List; otherwise this throws ClassCastException.
            return ((List)((CollectionNode)parentNode).getValue()).get(index);
        }
    }

    /**
     * Returns whether this node is a leaf of the tree.
     * Always <code>true</code> for this class.
     *
     * @return Always returns <code>true</code>.
     */
    public boolean isLeaf() {
        return true;
    }
}
