package com.midaza.tools.browser.classtree;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Every call passes showToolClasses to the nodes, so indexes and counts refer to the filtered
 * child list.
 */
public class ClassTreeModel implements TreeModel {

  private boolean showToolClasses = true;
  private ClassTreeNode root;

  public ClassTreeModel(PersClassTreeNode top) {
    root = top;
  }
  /** 
    * Do nothing; not applicable since the tree 
    * nodes are data based.
    */

  public void addTreeModelListener(TreeModelListener listener) {}
  /** 
    * @see javax.swing.tree.TreeModel#getChild(Object parent, int index)
    */

  public Object getChild(Object parent, int index) {
    return ((ClassTreeNode) parent).getChildAt(index, showToolClasses);
  }
  /** 
    * @see javax.swing.tree.TreeModel#getChildCount(Object parent)
    */

  public int getChildCount(Object parent) {
    return ((ClassTreeNode) parent).getChildCount(showToolClasses);
  }
  /** 
    * @see javax.swing.tree.TreeModel#getIndexOfChild(Object parent, Object child)
    */

  public int getIndexOfChild(Object parent, Object child) {
    return ((ClassTreeNode) parent).getIndex(child, showToolClasses);
  }
  /** 
    * @see javax.swing.tree.TreeModel#getRoot()
    */

  public Object getRoot() {
    return root;
  }
  /** 
    * @see javax.swing.tree.TreeModel#isLeaf(Object node)
    */

  public boolean isLeaf(Object node) {
    // Only class nodes apply the tool-class filter when deciding whether a node is a leaf.
    if (node instanceof PersClassTreeNode)
      return ((PersClassTreeNode)node).isLeaf(showToolClasses);
    else
      return ((ClassTreeNode)node).isLeaf();
  }
  /** 
    * Do nothing; not applicable since the tree 
    * nodes are data based.
    */

  public void removeTreeModelListener(TreeModelListener listener) {}
  public void setShowToolClasses(boolean value) {
    showToolClasses = value;
  }
  /** 
    * Not Applicable.  
    */

  public void valueForPathChanged(TreePath path, Object newValue) {}
}
