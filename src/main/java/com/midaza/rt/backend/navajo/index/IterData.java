/*
 * Cursor state for walking a BTree: the node's object id, the current entry and its position in
 * that node, plus an optional nested cursor for duplicate lists and a modification stamp.
 */
package com.midaza.rt.backend.navajo.index;

public class IterData
{
  private transient BTree curTree;
  private transient int curObjId;
  private transient BTEntry curEnt;
  private transient int curPos;
  private transient IterData sub;
  private transient int modifiedStamp;

  protected IterData(BTree tree)
  {
    curTree = tree;
    setAll(0, null, 0);
    sub = null;
    modifiedStamp = 0;
  }

  /**
   * The nested cursor is cloned as well, so the copy moves independently; the copy's modification
   * stamp starts at 0.
   */
  public Object clone()
  {
    IterData des = new IterData(curTree);
    des.setAll(curObjId, curEnt, curPos);
    if (sub != null)
      des.sub = (IterData)sub.clone();
    return des;
  }

  protected final BTEntry getEntry()
  {
    return curEnt;
  }

  public final BTKey getKey()
  {
    return (curEnt != null) ? curEnt.getKey() : null;
  }

  protected final int getModStamp()
  {
    return modifiedStamp;
  }

  protected final int getObjectId()
  {
    return curObjId;
  }

  public final int getPos()
  {
    return curPos;
  }

  protected final IterData getSub()
  {
    return sub;
  }

  public final BTree getTree()
  {
    return curTree;
  }

  public final BTKey getUserData()
  {
    // With a nested cursor, this is the key of that cursor's entry; otherwise it is the current
    // entry's user data, or null if there is no entry.
    return (sub == null) ? (
        (curEnt == null) ? null : curEnt.getUserData()) : sub.getEntry().getKey();
  }

  public final boolean isInitialized()
  {
    // Object id 0 means the cursor has not been positioned.
    return curObjId != 0;
  }

  protected final void setAll(int objId, BTEntry ent, int pos)
  {
    curObjId = objId;
    curEnt = ent;
    curPos = pos;
  }

  protected final void setEntry(BTEntry entry)
  {
    curEnt = entry;
  }

  protected final void setModStamp(int stamp)
  {
    modifiedStamp = stamp;
  }

  protected final void setPos(int pos)
  {
    curPos = pos;
  }

  protected final void setSub(IterData subMatch)
  {
    sub = subMatch;
  }
}
