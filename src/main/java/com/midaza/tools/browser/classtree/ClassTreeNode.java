/*
 * Tree node contract in which child access, child counts and index lookup take a flag for
 * including tool classes.
 */
package com.midaza.tools.browser.classtree;

public interface ClassTreeNode {

  public Object getChildAt(int index, boolean includeToolClasses);

  public int getChildCount(boolean includeToolClasses);

  public int getIndex(Object node, boolean includeToolClasses);

  public ClassTreeNode getParent();

  public boolean isLeaf();

}
