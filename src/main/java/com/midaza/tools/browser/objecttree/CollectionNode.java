package com.midaza.tools.browser.objecttree;

import com.midaza.odmg.util.MapOfStringToObject;
import com.midaza.tools.browser.ListFromIterator;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * Class representing a collection, map or array value. 
 */
public class CollectionNode extends AbstractCollectionNode implements TreeNode {

    /**
     * Since this is a CollectionNode, children contain nodes of the items within the collection.
     */
    private ArrayList children;

    /**
    * How many items does our collection contain? This value is stored because we can't always
     * get it from the real collection.
     */
    private int realSize;

    /**
     * Class name of the wrapped value.
     */
    private String realType;

    /**
     * What type is contained in this collection
     */
    private String itemType;

    /**
     * Caches the list containing actual entries of our parents field.
     */
    private SoftReference ref2list;

    /**
     * @param fieldValue Either a Object[] or a Collection we wrap
     */
    protected CollectionNode(Object fieldValue, DBServiceRetriever retriever) {
        super(retriever);
        // The list is built first, because the size is taken from it. For a map, the size hint
        // passed is twice the map size: 3 mappings give 6.
        List l = wrap(fieldValue);
        ref2list = new SoftReference(l);
        ref2value = new SoftReference(fieldValue);
        realType = fieldValue.getClass().getName();
        // Captured once; later changes to the collection are not reflected.
        realSize = l.size();
        objectId = findObjectId(fieldValue);
        // The field value holds the object id, not the collection itself. The id lets getValue
        // reload after the soft references are cleared.
        this.fieldValue = objectId;
    }

    /**
     * @param index Where in list to add node (the list holds the child nodes)
     * @param newChildNode node to add.
     */
    public void addChildAt(int index, AbstractNode newChildNode) {
        // Children must already be loaded by getChildCount or getChildAt; before that the list is
        // null.
        children.add(index, newChildNode);
    }

    public Enumeration children() {
        throw new UnsupportedOperationException("Method children() not supported.");
    }

    /**
     * Whether or not the Collection Node has children or not.
     * @return Whether the Collection Node has children or not.
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Returns the child at the given index
     * @param index
     * @return TreeNode
     */
    public TreeNode getChildAt(int index) {
         // Loads up to index + 1 so the child exists. With 8 loaded, getChildAt(10) creates nodes
         // 8 to 10 first.
         initChildren(index+1);
         return (TreeNode)children.get(index);
    }

    /**
     * Sets ups the number of children that the node has or the pre-set limit.
     * @returns the number of children that the node has
     */
    public int getChildCount() {
         // The first call loads at most DEFAULT_CHILD_COUNT nodes. Use getSize for the element
         // count.
         initChildren();
         return children.size();
    }

    /**
     * @param node
     * @return the position of the node among the loaded children, or -1
     */
     public int getIndex(TreeNode node) {
         // Only loaded children are searched.
         return children.indexOf(node);
     }

     /**
     * @return the itemType that the collection contains.
     */
    public String getItemType() {
        return itemType;
    }

   /**
    * @return the class name of the wrapped value.
    */
    public String getRealType() {
        return realType;
    }

    /**
     * Different for collections and references because the field type for 
     * collections may be by interface rather then class. But the real value can be used
     * anywhere a field's declared type can.
     */
    public Object getRealValue() {
        return super.getValue();
    }

    /**
     * gets the number of items contained in the Set , List, or Array
     */
    public int getSize() {
        return realSize;
    }

    /* 
     * Translates field value into a List. We need to treat
     * Sets as Lists since we must return a java.util.List with its random
     * access features.
     */
    public Object getValue() {
        List value = (List)ref2list.get();
        // The cached list was cleared. It is rebuilt from the raw value, which may itself be
        // reloaded by id.
        if (value == null) {
            value = (List)wrap(super.getValue());
            ref2list = new SoftReference(value);
        }
        return value;
    }

     /**
      * Generates a default number of children. The real number of slots for nodes in our 
      * collection is stored in realSize.
      */
     private final void initChildren() {
         if (children == null)
             initChildren(Math.min(DEFAULT_CHILD_COUNT, ((Collection)getValue()).size()));
     }

    /**
     * Generates children up to the given count, limited by the collection size.
     */
    private final void initChildren(int size) {
        if (children == null) {
            Collection values = (Collection)getValue();
            // Never creates more nodes than the collection holds.
            size = Math.min(size, values.size());
            children = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                // Each child is built with this node as parent, so index i is a position in the
                // wrapped list.
                children.add(i, AbstractNode.createNode(i, this, values, getDBServiceRetriever()));
            }
        }
        else if (size > children.size()) {
            Collection values = (Collection)getValue();
            // Grows only when the requested count fits. With 12 elements and 8 loaded, a request
            // for 20 adds nothing.
            if (size <= values.size()) {
                ArrayList newChildren = new ArrayList(size);
                // Existing nodes are copied over, so nodes already handed to the tree keep their
                // identity.
                newChildren.addAll(children);
                for (int i = children.size(); i < size; i++) {
                    newChildren.add(i, AbstractNode.createNode(i, this, values, getDBServiceRetriever()));
                }
                children = newChildren;
            }
        }
    }

    /**
     * We always allow chilren so we're never a leaf.
     * @return False
     */
    public boolean isLeaf() {
        return false;
    }

    /**
     * @param index index of the child node to remove
     */
    public void remove(int index) {
        // Removes only the node; the collection and the stored size are unchanged.
        children.remove(index);
    }
    
    /**
     * Wraps a map, collection or array as a List. Any other value is
     * returned as a List.
     */ 
    private static List wrap(Object value) {
        List l = null;
        if (value instanceof Map) {
            // A map takes two list slots per mapping.
            l = new ListFromIterator(new MapIterator((Map)value), ((Map)value).size() * 2);
        } else if (value instanceof MapOfStringToObject ) {
            l = new ListFromIterator(new MapIterator((MapOfStringToObject)value), ((MapOfStringToObject)value).size() * 2);
        } else if (value instanceof Collection) {
            l = new ListFromIterator(((Collection)value).iterator(), ((Collection)value).size());
        } else if (value.getClass().isArray()) {
            // Only object arrays pass this cast. The list is a view of the array, not a copy.
            l = Arrays.asList((Object[])value);
        } else {
            // Any other value must already be a List, or the cast throws.
            l = (List)value;
        }
        return l;
    }
}
