package com.midaza.tools.browser.objecttree;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.BasicOption;
import com.midaza.tools.browser.DisplayOptions;
import com.midaza.tools.browser.common.ClassInfo;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Tree node class to represent an {@link GenericObject} object.
 */
public class ReferenceNode extends AbstractNode implements TreeNode {
    private ClassMetaData genericClass;
    /**
     * Indexed by field number and holds one node for every field, primitive or not, whatever the
     * display option says.
     */
    private Vector children;

    /**
     * Default constructor.
     * 
     * @param theObj The {@link GenericObject} reference object to be represented by this node.
     * @param theSrv The {@link DBServiceRetriever} object to use.
     */
    protected ReferenceNode(final GenericObject theObj, final DBServiceRetriever theSrv) {
        super(theSrv);
        // A null object leaves genericClass and the value unset, so getChildCount returns 0 and
        // getRealType returns "".
        if (theObj != null) {
            genericClass = theObj.getDatabaseClass();

            ref2value = new SoftReference(theObj);

            objectId = findObjectId(theObj);
            fieldValue = objectId;
        }
    }

    /**
     * Returns an enumeration to iterate over all children of this node.
     * 
     * @return The enumeration to iterate over all children.
     */
    public Enumeration children() {
        if (children == null) {
            initChildren();
        }
        return children.elements();
    }

    /**
     * Returns whether this node may have any children.
     * <code>GenericObject</code>s and null values have permission to have children.
     * 
     * @return <code>True</code> as GenericObjects may have child nodes.
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Returns the child node at the specified index into this node's child array.
     * 
     * @param idx The index of the Node to return.
     * @return The child Node.
     */
    public TreeNode getChildAt(final int idx) {
        if (children == null) {
            initChildren();
        }

        // children is indexed by field number; when primitives are hidden, the visible index is
        // translated through ClassInfo before the lookup.
        return (TreeNode)children.get(showPrimitives() // primitives displayed?
                                      ? idx
                                      : ClassInfo.getClassInfo(genericClass).getNonPrimitiveIndex(idx));
    }

    /**
     * Returns the number of children of this Node.
     *
     * @return The number of children (zero if no class is known).
     */
    public int getChildCount() {
        // The option is read on every call, so switching it changes the count without rebuilding
        // children.
        return genericClass == null
        ? 0
                : (showPrimitives() // primitives displayed?
                   ? genericClass.getNumberOfFields()
                           : ClassInfo.getClassInfo(genericClass).getNumberOfNonPrimitives());
    }

    /**
     * Gets the index of the passed node in this collection.
     * 
     * @param theNode The node to get the index of.
     * @return The index of the node specified or -1 if child not found.
     */
    public int getIndex(final TreeNode theNode) {
        if (children == null) {
            initChildren();
        }
        final int fieldIdx = children.indexOf(theNode);
        if (fieldIdx < 0 || showPrimitives()) {
            return fieldIdx;
        }
        // translate the field number back to the visible index used by getChildAt
        for (int v = 0; v < ClassInfo.getClassInfo(genericClass).getNumberOfNonPrimitives(); v++) {
            if (ClassInfo.getClassInfo(genericClass).getNonPrimitiveIndex(v) == fieldIdx) {
                return v;
            }
        }
        return -1;
    }

    /**
     * Returns the value type of this node.
     * 
     * @return the type name.
     */
    public String getRealType() {
        return genericClass == null
        ? ""
                : genericClass.getName();
    }

    /**
     * Initializes the children collection of this node with one child per field.
     */
    private void initChildren() {
        final GenericObject theGO = (GenericObject)getValue();
        // Builds one child per database field of the class, including primitive fields.
        children = new Vector(genericClass.getNumberOfFields());
        for (int i = 0; i < genericClass.getNumberOfFields(); i++) {
            children.add(AbstractNode.createNode(i, this, theGO, getDBServiceRetriever()));
        }
    }

    /**
     * Returns whether this node is a leaf of the tree.
     * 
     * @return <code>True</code> if this node is a leaf in the tree; <code>false</code> otherwise.
     */
    public boolean isLeaf() {
        return false;
    }

    /**
     * Refreshes the i-th child node, replaced by a fresh child.
     * 
     * @param index The index of the child to refresh.
     * @return The new i-th child.
     */
    public TreeNode refreshChildAt(final int index) {
        // Returns null when children were never built; there is nothing to replace.
        if (children == null) {
            return null;
        }

        final AbstractNode newNode = AbstractNode.createNode(index, this, (GenericObject)getValue(), getDBServiceRetriever());
        // The fresh node replaces the old one at the field's position.
        children.setElementAt(newNode, index);

        if (showPrimitives()) {
            return newNode;    // primitive nodes are children of this reference node
        }

        // only return new node, if not a primitive
        return ClassInfo.isPrimitive(genericClass.getFieldMetaData(index).getTypeMetaData()) ? null : newNode;
    }

    //*------------------------------------------------- Class methods ---------------------------------------------------
    private static boolean showPrimitives() {
        // Reads the option under the DisplayOptions class name on every call; the result must be a
        // DisplayOptions instance or the cast throws.
        return ((DisplayOptions)BasicOption.findOption("com.midaza.tools.browser.DisplayOptions")).getPrimitives();
    }
}
