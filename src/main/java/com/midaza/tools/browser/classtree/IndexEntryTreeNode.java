/*
 * Shows one member of an index as a leaf under an IndexTreeNode; its label names the member and
 * its sort direction, and adds its significance when one is set.
 */
package com.midaza.tools.browser.classtree;

import com.midaza.product.Product;
import com.midaza.rt.metadata.IndexMemberMetaData;

public class IndexEntryTreeNode implements ClassTreeNode
{
  private IndexMemberMetaData entry;
  private ClassTreeNode parent;

  public IndexEntryTreeNode(IndexMemberMetaData entry, ClassTreeNode parent) {
    this.entry = entry;
    this.parent = parent;
  }

  public Object getChildAt(int index, boolean visibleOnly) {
    throw new UnsupportedOperationException("Method getChildAt() not supported.");
  }

  public int getChildCount(boolean visibleOnly) {
    throw new UnsupportedOperationException("Method getChildCount() not supported.");
  }

  public int getIndex(Object node, boolean visibleOnly) {
    throw new UnsupportedOperationException("Method getIndex() not supported.");
  }

  public ClassTreeNode getParent() {
    throw new UnsupportedOperationException("Method getParent() not supported.");
  }

  public boolean isLeaf() {
    return true;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Member: ").append(entry.getName());
    if(entry.getDescending()) {
        buf.append(", Descending");
    } else {
        buf.append(", Ascending");
    }
    // A significance of -1 leaves the significance part out of the label.
    if (entry.getSignificance() != -1) {
      // When the product allows unlimited index significance, an asterisk replaces the stored
      // number; otherwise a member age, descending, significance 3 reads "Member: age, Descending,
      // Significance: 3".
      if (Product.get().hasUnlimitedIndexSignificance()) {
        buf.append(", Significance: *");
      } else {
        buf.append(", Significance: ").append(entry.getSignificance());
      }
    }
    return buf.toString();
  }
}
