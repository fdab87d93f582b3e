package com.midaza.tools.browser.objecttree;

import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Data model class for the object tree.
 */
public class ObjectTreeModel extends DefaultTreeModel implements DBServiceRetriever {
    private DBServiceRetriever myDBServiceRetriever;

    /**
     * Default constructor.
     * 
     * @param rootObject The object at the root of the data tree to be shown.
     * @param theSrv The <code>DBServiceRetriever</code> object to use.
     */
    public ObjectTreeModel(final Object rootObject, final DBServiceRetriever theSrv) {
        // The root node is created before myDBServiceRetriever is assigned.
        super(AbstractNode.createNode(rootObject, theSrv));
        myDBServiceRetriever = theSrv;
    }

    /**
     * Returns the child of <code>o1</code> at index <code>i1</code>.
     *
     * @param o1 object representing a tree node.
     * @param i1 index position to get the child.
     * @return The child node.
     */
    public Object getChild(final Object o1, final int i1) {
        return ((TreeNode)o1).getChildAt(i1);
    }

    /**
     * Returns the number of children of this Node.
     *
     * @param o tree node.
     * @return number of child nodes.
     */
    public int getChildCount(final Object o) {
        // The node must be an AbstractNode; any other TreeNode throws ClassCastException.
        return ((AbstractNode)o).getChildCount();
    }

    //*----------------------------------------- DBServiceRetriever interface --------------------------------------------------
    /**
     * Returns a reference to the used <code>DBService</code> object.
     *
     * @return A <code>DBService</code> object.
     */
    public DBService getDBService() {
        return myDBServiceRetriever.getDBService();
    }

    /**
     * Return the index position of a particular child node.
     *
     * @param o parent tree node.
     * @param o1 child tree node.
     * @return index position of the child within the parent.
     */
    public int getIndexOfChild(final Object o, final Object o1) {
        return ((AbstractNode)o).getIndex((TreeNode)o1);
    }

    /**
     * Returns whether the specified node is a leaf of the tree.
     *
     * @param o tree node.
     * @return boolean.
     */
    public boolean isLeaf(final Object o) {
        return ((TreeNode)o).isLeaf();
    }

    /**
     * Removes the subtree of the tree specified by the node from the tree.
     *
     * @param theNode tree node.
     */
    public void removeFromParent(final AbstractNode theNode) {
        final TreeNode parent = theNode.getParent();
        final int[] childIndices = new int[1];
        final Object[] removedChilds = new Object[1];

        // The index must be read before the data is removed from the parent, because afterwards
        // getIndex no longer finds the node.
        childIndices[0] = parent.getIndex(theNode);

        // remove data from node
        if (parent instanceof AbstractCollectionNode) {
            ((AbstractCollectionNode)parent).remove(childIndices[0]);
        }

        // The event is fired even when the parent is not an AbstractCollectionNode and still holds
        // the child.
        removedChilds[0] = theNode;

        // fire event for the tree
        nodesWereRemoved(parent, childIndices, removedChilds);
    }

    /**
     * Shows all children for a given AbstractNode.
     *
     * @param newNode Node for which we want to show children.
     */
    public void showAllChildren(final AbstractNode newNode) {
        // newNode must be an AbstractCollectionNode; the cast below throws otherwise.
        final Object theValue = newNode.getValue();
        final AbstractCollectionNode colNode = (AbstractCollectionNode)newNode;
        final int realSize = colNode.getSize();
        // One slot for each missing child: with 20 entries and 8 children shown, 12 slots.
        final int[] childIndices = new int[realSize - colNode.getChildCount()];
        int i; // indices indexing

        // add all missing child nodes to parent node
        int j = 0; // childIndices indexing
        for (i = 0; i < realSize; i++) {
            // A gap is found where the child at position i holds another data index, or where the
            // list ends. Each insert shifts later children, so for shown indices 0, 1, 5 and size
            // 6 the nodes for 2, 3 and 4 are inserted, in ascending order as nodesWereInserted
            // expects.
            if (i == newNode.getChildCount() || ((AbstractNode)newNode.getChildAt(i)).getIndex() != i) {
                // insert new node at right place
                colNode.addChildAt(i, AbstractNode.createNode(i, newNode, theValue, myDBServiceRetriever));
                childIndices[j] = i;
                j++;
            }
        }

        // fire event for the tree
        nodesWereInserted(newNode, childIndices);
    }

    /**
     * Display the next node on the same level.
     *
     * @param currentNode Node to find neighnour of.
     */
    public void showNext(final AbstractNode currentNode) {
        final AbstractCollectionNode parent = (AbstractCollectionNode)currentNode.getParent();
        final Object parentValue = parent.getValue();
        // The new node goes to the next position but is built for the next data index. A child at
        // position 3 holding index 7 gets a node for index 8 at position 4.
        final int indexToInsert = parent.getIndex(currentNode) + 1;
        parent.addChildAt(indexToInsert, AbstractNode.createNode(currentNode.getIndex() + 1, parent, parentValue, myDBServiceRetriever));
        final int[] insertedIndices = new int[1];
        insertedIndices[0] = indexToInsert;

        // fire event for the parent
        nodesWereInserted(parent, insertedIndices);
    }

    /**
     * Not supported.
     * 
     * @param tp The Tree path to the current node.
     * @param newValue The new value.
     */
    public void valueForPathChanged(final TreePath tp, final Object newValue) {
        throw new UnsupportedOperationException("Method valueForPathChanged() not supported.");
    }
}
