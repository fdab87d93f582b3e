package com.midaza.tools.browser.objecttree;

import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * A node which wraps a map entry, showing either its key or its value. Note that this node can
 * hold generic, primitive, or collection types.
 */
public class MapEntryNode extends AbstractNode {
    
    /**
     * The node representing the value part of this node. This can be any valid node type.
     */
    private AbstractNode valueNode;
    
    /**
     * The node representing the key part of this node.
     */
    private AbstractNode keyNode;
    
    /**
     * If true we behave like the value node, otherwise like the key node
     */
    private boolean showsValue = true;
    
    protected MapEntryNode(Map.Entry entry, AbstractNode valueNode, AbstractNode keyNode) {
        // Shares the value node's retriever, so the value node must exist first.
        super(valueNode.getDBServiceRetriever());
        // The entry is held only through the soft reference; the key and value getters read it
        // from there.
        ref2value = new SoftReference(entry);
        this.valueNode = valueNode;
        this.keyNode = keyNode;
    }

    /**
     * All tree queries go to the value node by default, or to the key node after
     * setShowsValue(false).
     */
    public Enumeration children() {
        return showsValue ? valueNode.children() : keyNode.children();
    }

    public boolean getAllowsChildren() {
        return showsValue ? valueNode.getAllowsChildren() : keyNode.getAllowsChildren();
    }

    public TreeNode getChildAt(int index) {
        return showsValue ? valueNode.getChildAt(index) : keyNode.getChildAt(index);
    }

    public int getChildCount() {
        return showsValue ? valueNode.getChildCount() : keyNode.getChildCount();
    }

    public int getIndex(TreeNode node) {
        return showsValue ? valueNode.getIndex(node) : keyNode.getIndex(node);
    }

    /**
     * Returns the key of the wrapped map entry.
     */
    public Object getKeyObject() {
        // Reads the key from the cached entry, not from the key node.
        return ((Map.Entry)getValue()).getKey();
    }

    /**
     * Returns the value of the wrapped map entry.
     */
    public Object getValueObject() {
        return ((Map.Entry)getValue()).getValue();
    }

    /**
     * @see com.midaza.tools.browser.objecttree.AbstractNode#isLeaf()
     */
    public boolean isLeaf() {
        return showsValue ? valueNode.isLeaf() : keyNode.isLeaf();
    }

    public void setShowsValue(boolean showValue) {
        // Switching sides changes which children, child count and leaf state the tree sees.
        showsValue = showValue;
    }

    public boolean showsValue() {
        return showsValue;
    }
}
