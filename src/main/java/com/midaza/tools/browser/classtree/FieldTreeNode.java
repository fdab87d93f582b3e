/*
 * Wraps one field's metadata as a leaf of the class tree, so it reports no children and its label
 * is the field type followed by the field name.
 */
package com.midaza.tools.browser.classtree;

import com.midaza.tools.browser.common.ClassInfo;

public class FieldTreeNode implements ClassTreeNode
{
  private ClassInfo.FieldInfo fieldInfo;
  private ClassTreeNode parent;
  /**
   * Set by PersClassTreeNode when the field takes part in at least one primary or secondary index.
   */
  private boolean isIndexed = false;

  public FieldTreeNode(ClassInfo.FieldInfo fieldInfo) {
    this.fieldInfo = fieldInfo;
  }

  public Object getChildAt(int index, boolean allChildren) {
    throw new UnsupportedOperationException("Method getChildAt() not supported.");
  }

  public int getChildCount(boolean allChildren) {
    return 0;
  }

  public String getFieldName() {
      return fieldInfo.getName();
  }

  public int getIndex(Object node, boolean allChildren) {
    throw new UnsupportedOperationException("Method getIndex() not yet supported.");
  }

  public ClassTreeNode getParent() {
    return parent;
  }

  public ClassInfo.FieldInfo getValue() {
    return fieldInfo;
  }

  public boolean isLeaf() {
    return true;
  }

  public void setIsIndexed(boolean aBool) {
    isIndexed = aBool;
  }

  public String toString()
  {
    // If getType yields int and the name is count, the label reads "int count".
    StringBuffer buf = new StringBuffer().append(fieldInfo.getType()).append(" ").append(fieldInfo.getName());
    return buf.toString();
  }
}
