package com.midaza.tools.browser.objecttree;

import com.midaza.odmg.util.MapOfStringToObject;
import com.midaza.tools.browser.ListFromIterator;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreeNode;

/**
 * Tree node class to represent a <code>Map</code> or a {@link MapOfStringToObject} object.
 */
public class MapNode extends AbstractCollectionNode {
    /**
     * Filled lazily by initChildren, and null until then; addChildAt, getIndex and remove need it
     * to be built first.
     */
    private ArrayList children;
    private int realSize;
    private String realType;

    /**
     * Soft references may be cleared by the garbage collector; getValue and getEntryList rebuild
     * the map view and the entry list when that happens.
     */
    private SoftReference ref2map;   // for maps
    private SoftReference ref2list;  // for entry list

    /**
     * Default constructor.
     * 
     * @param theValue The Map to be represented by this node.
     * @param theSrv The <code>DBServiceRetriever</code> object to use.
     */
    protected MapNode(final Object theValue, final DBServiceRetriever theSrv) {
        super(theSrv);

        // keep Map softly referenced
        Map theMap;
        // A MapOfStringToObject is wrapped so that the rest of this node can handle every value as
        // a Map.
        if (theValue instanceof MapOfStringToObject) {
            theMap = new MapWrapper((MapOfStringToObject)theValue);
        } else {
            theMap = (Map)theValue;
        }

        ref2map = new SoftReference(theMap);

        // create list from entries, and keep softly referenced
        final Set s = theMap.entrySet();
        // Snapshot of the entries in the map's iteration order, sized by the map's current size.
        final ListFromIterator theList = new ListFromIterator(s.iterator(), s.size());
        ref2list = new SoftReference(theList);

        ref2value = new SoftReference(theValue);

        realType = theValue.getClass().getName();

        // Size is read once here from the raw value, not the wrapper, and getSize keeps returning
        // it even if the map later changes.
        try {
            realSize = ((Map)theValue).size();
        } catch (final ClassCastException e) {
            realSize = ((MapOfStringToObject)theValue).size();
        }

        objectId = findObjectId(theValue);
        fieldValue = objectId;
    }

    /**
     * Adds the specified element at the specified child index position.
     * 
     * @param i The child index position to add the new node.
     * @param theNode The node to add.
     */
    public void addChildAt(final int i, final AbstractNode theNode) {
        // children must already be built; inserting shifts all later children up by one position.
        children.add(i, theNode);
    }

    /**
     * Not supported.
     * 
     * @return nothing.
     */
    public Enumeration children() {
        throw new UnsupportedOperationException("Method children() not yet implemented.");
    }

    /**
     * Returns whether this node may have any children.
     * <code>MapOfStringToObjecet</code>s and null values have permission to have children.
     * 
     * @return <code>True</code>, if this node may have child nodes.
     */
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Returns the child node at the specified index into this node's child array.
     * 
     * @param i The index of the Node to return.
     * @return The child Node.
     */
    public TreeNode getChildAt(final int i) {
        // Builds children up to position i, so getChildAt(9) on a node showing 8 children first
        // adds the node for map index 8.
        initChildren(i + 1);
        return (TreeNode)children.get(i);
    }

    /**
     * Returns the number of possible children.
     * 
     * @return The size of this Node's children collection.
     */
    public int getChildCount() {
        // On first use this builds at most 8 children, so for a map of 20 entries this returns 8
        // while getSize returns 20.
        initChildren();
        return children.size();
    }

    /**
     * Gets the list of elements.
     * 
     * @return The list of elements.
     */
    public List getEntryList() {
        // Rebuilds the entry list from the current map if the soft reference has been cleared.
        List theList = (List)ref2list.get();
        if (theList == null) {
            final Map theMap = (Map)getValue();
            theList = new ListFromIterator(theMap.entrySet().iterator(), theMap.size());
            ref2list = new SoftReference(theList);
        }
        return theList;
    }

    /**
     * Gets the index of the passed node in this collection.
     * @param theNode The node to get the index of.
     * @return The index of the node specified or -1 if child not found.
     */
    public int getIndex(final TreeNode theNode) {
        return children.indexOf(theNode);
    }

    /**
     * Returns the value type of this node.
     * 
     * @return the type name.
     */
    public String getRealType() {
        return realType;
    }

    /**
     * Gets value without soft reference.
     * 
     * @return The map, but the node will forget this map again afterwards.
     */
    public Object getRealValue() {
        // Bypasses the Map view: returns the value as held by the superclass, which may be a
        // MapOfStringToObject rather than a Map.
        return super.getValue();
    }

    /**
     * Gets the size of this map node.
     * 
     * @return The size. In contrast to {@link #getChildCount()}, always the true size is returned.
     */
    public int getSize() {
        return realSize;
    }

    /**
     * Returns the value of this Node.
     * 
     * @return The Map represented by this node.
     */
    public Object getValue() {
        // keep Map softly referenced
        Map theMap = (Map)ref2map.get();
        // The Map view was collected; rebuild it from the raw value and wrap it again when the
        // value is not a Map.
        if (theMap == null) {
            final Object theValue = super.getValue();
            if (theValue instanceof Map) {
                theMap = (Map)theValue;
            } else {
                theMap = new MapWrapper((MapOfStringToObject)theValue);
            }
            ref2map = new SoftReference(theMap);
        }
        return theMap;
    }

    /**
     * Initialice the Children ArrayList of this node.
     */
    private final void initChildren() {
        if (children == null) {
            // Only the first call builds the list; a map of 3 entries gets 3 children, one of 20
            // gets 8.
            initChildren(Math.min(8, ((Map)getValue()).size()));
        }
    }

    /**
     * Initialize the children collection of this node.
     * @param size The number of child elements to check for.
     */
    private final void initChildren(final int size) {
        if (children == null) {
            final Map theMap = (Map)getValue();
            // Never creates more children than the map has entries.
            final int s = Math.min(size, theMap.size());
            children = new ArrayList(s);
            for (int i = 0; i < s; i++) {
                children.add(i, AbstractNode.createNode(i, this, theMap, getDBServiceRetriever()));
            }
        } else if (size > children.size()) {
            final Map theMap = (Map)getValue();
            // A request beyond the map's size is ignored, so the list is never padded past the
            // last entry.
            if (size <= theMap.size()) {
                // complete children list
                final ArrayList newList = new ArrayList(size);
                // Existing child nodes are kept, and new ones are appended for the following map
                // indices.
                newList.addAll(children);
                for (int i = children.size(); i < size; i++) {
                    newList.add(i, AbstractNode.createNode(i, this, theMap, getDBServiceRetriever()));
                }
                children = newList;
            }
        }
    }

    /**
     * Returns whether this node is a leaf of the tree.
     * 
     * @return <code>True</code> if this node is a leaf in the tree; <code>false</code> otherwise.
     */
    public boolean isLeaf() {
        // A map node is never a leaf, even when the map is empty.
        return false;
    }

    /**
     * Removes the subtree made by this node and it's children.
     * Efectively it removes it from the parent
     * @param idx The position of the node to remove.
     */
    public void remove(final int idx) {
        children.remove(idx);
    }

    //*----------------------------------------------- MapWrapper class --------------------------------------------------------
    /**
     * The MapWrapper class that wraps MapOfStringToObject objects, and implements the Map interface.
     */
    class MapWrapper implements Map {
        private MapOfStringToObject backingMap;

        private MapWrapper(final MapOfStringToObject theMap) {
            this.backingMap = theMap;
        }

        public void clear() {
            throw new UnsupportedOperationException("");
        }

        public boolean containsKey(final Object o) {
            throw new UnsupportedOperationException("");
        }

        public boolean containsValue(final Object o) {
            throw new UnsupportedOperationException("");
        }

        public Set entrySet() {
            return backingMap.entrySet();
        }

        public boolean equals(final Object o) {
            throw new UnsupportedOperationException("");
        }

        public Object get(final Object o) {
            // Keys are cast to String, so a key of any other type throws ClassCastException.
            return backingMap.get((String)o);
        }

        public int hashCode() {
            throw new UnsupportedOperationException("");
        }

        public boolean isEmpty() {
            throw new UnsupportedOperationException("");
        }

        public Set keySet() {
            return backingMap.keySet();
        }

        public Object put(final Object theKey, final Object theValue) {
            throw new UnsupportedOperationException("");
        }

        public void putAll(final Map t) {
            throw new UnsupportedOperationException("");
        }

        public Object remove(final Object o) {
            throw new UnsupportedOperationException("");
        }

        public int size() {
            return backingMap.size();
        }

        public Collection values() {
            return backingMap.values();
        }
    }
}
