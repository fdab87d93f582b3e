/*
 * Represents one index of a persistent class in the tree. The constructor builds one
 * IndexEntryTreeNode child per index member, in the order the metadata returns them, and the child
 * lookups all work on that list.
 */
package com.midaza.tools.browser.classtree;

import com.midaza.rt.metadata.IndexMemberMetaData;
import com.midaza.rt.metadata.IndexMetaData;

import java.util.ArrayList;

public class IndexTreeNode implements ClassTreeNode
{
  private IndexMetaData desc;
  private PersClassTreeNode parent;
  /**
   * Filled only in the constructor, so visibleOnly has no effect on the lookups below.
   */
  private ArrayList children = new ArrayList();

  public IndexTreeNode(IndexMetaData desc, PersClassTreeNode parent) {
    this.desc = desc;
    this.parent = parent;
    IndexMemberMetaData[] entries = desc.getIndexMemberMetaData();
    for (int i = 0; i < entries.length; i++) {
      children.add(new IndexEntryTreeNode(entries[i], this));
    }
  }

  public Object getChildAt(int index, boolean visibleOnly) {
    return children.get(index);
  }

  public int getChildCount(boolean visibleOnly) {
    return children.size();
  }

  public int getIndex(Object node, boolean visibleOnly) {
    // Returns -1 when node is not one of this index's entries, as List.indexOf does.
    return children.indexOf(node);
  }

  public String getIndexName() {
    return desc.getName();
  }

  public ClassTreeNode getParent() {
    return parent;
  }

  public boolean isLeaf() {
    return false;
  }

  public String toString() {
    StringBuffer buf;
    if(desc.getUnique()) {
      buf = new StringBuffer("UniqueIndex ");
    } else {
      buf = new StringBuffer("Index ");
    }
    buf.append(desc.getName());
    String mark = desc.getMark();
    // A null mark leaves the label as just the kind and name, for example "UniqueIndex byName".
    if (mark != null) buf.append(" (").append(mark).append(")");
    return buf.toString();
  }



}
