package com.midaza.tools.browser.objecttree;

import com.midaza.tools.browser.common.DBServiceRetriever;

/**
 * Base class for all object tree nodes which represent collections (those holding 
 * a collection or an array).
 */
public abstract class AbstractCollectionNode extends AbstractNode {

    /*
     * The following constant controls the default number of children to create for each 
     * collection node. If total child count is less than this value, all are added.
     */
    public static final int DEFAULT_CHILD_COUNT = 8;

    /**
     * The retriever is handed up so later children reach the same service. In CollectionNode,
     * getChildCount counts only loaded children, at most DEFAULT_CHILD_COUNT at first, while
     * getSize reports every element.
     */
    protected AbstractCollectionNode(DBServiceRetriever dsr) {
        super(dsr);
    }

    /**
     * Inserts a child node at the given index.
     */
    public abstract void addChildAt(int index, AbstractNode node);

    /** 
     * This overrides an existing method so must use this name.
     * @return How many child nodes does this collection have.
     */
    public abstract int getChildCount();

    /**
     * Returns the underlying destination object represented by this collection node which may be a
     * Collection or an array. This is different from getValue() because getValue converts the underlying
     * object to a List.
    */
    public abstract Object getRealValue();

    /**
     * @return How many elements does this collection contain? Note that getSize() && getChildCount()
     * are very different because  only a portion of the children are actually loaded up-front.
     */
    public abstract int getSize();

    /**
     * We add a method not present in javax.swing.TreeNode to remove elements.
     * @param index index of the child node to remove
     */
    public abstract void remove(int index);
}
