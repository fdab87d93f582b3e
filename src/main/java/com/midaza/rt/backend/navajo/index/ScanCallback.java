/*
 * Receives a tree scan's nodes and leaf entries, supplies a callback for a duplicate list, and
 * gets that callback back through joinDuplist.
 */
package com.midaza.rt.backend.navajo.index;

public interface ScanCallback
{
  public abstract void scanNode(BTObject obj);

  public abstract void scanLeafEntry(BTEntry ent);

  public abstract ScanCallback duplistCallback();

  public abstract void joinDuplist(ScanCallback fromDuplist);
}
