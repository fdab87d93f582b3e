/*
 * Walks a B-tree from its root, handing every node and leaf entry to a ScanCallback and returning
 * how many wrong right links it found. scanNode and scanEntry call each other: a node is reported,
 * then its entries are scanned last to first, then its nil-reference child. A level-0 entry with a
 * sub reference opens a duplicate tree, which is scanned with its own callback and then joined
 * back. The path array keeps the last node seen on each level.
 */
package com.midaza.rt.backend.navajo.index;

import java.io.IOException;

/**
* list the full index tree
*/
public final class ScanIndex {
  private static int scanEntry(
    long transId,
    BTree tree,
    int level,
    BTEntry entry,
    BTObject[] path,
    ScanCallback callback)
    throws IOException {
    // A plain leaf entry at level 0 never adds to the error count.
    if (level == 0 && entry.getSubRefId() == 0) {
      // leaf-entry
      callback.scanLeafEntry(entry);
      return 0;
    } else {
      if (level > 0) {
        return scanNode(
          transId,
          tree,
          tree.getObj(transId, entry.getSubRefId()),
          path,
          callback);
      } else {
        // At level 0, a nonzero sub reference names a duplicate tree, which gets a fresh path
        // sized to its own depth.
        BTree dupTree = tree.getDupTree(transId, entry.getSubRefId());
        BTObject root = dupTree.getObj(transId, entry.getSubRefId());
        BTObject[] path2 = new BTObject[root.getLevel() + 1];
        int[] poblList = new int[3];
        ScanCallback dupCallback = callback.duplistCallback();
        int result = scanNode(transId, dupTree, root, path2, dupCallback);
        callback.joinDuplist(dupCallback);
        return result;
      }
    }
  }

  private static int scanNode(
    long transId,
    BTree tree,
    BTObject node,
    BTObject[] path,
    ScanCallback callback)
    throws IOException {
    int level = node.getLevel();
    int error = 0;

    callback.scanNode(node);

    //
    // check for correct rightNodeId
    //
    if (path[level] != node) {
      // Entries run last to first, so the node seen before this one on the same level lies to its
      // right. This node's right link must name it, and the first node on a level has nothing to
      // check.
      if (path[level] != null && path[level].getDiskId() != node.getRight()) {
        System.out.println(
          "rightNodeId of "
            + node.getDiskId()
            + " should be "
            + path[level].getDiskId());
        error++;
      }
      path[level] = node;
    }

    for (int i = node.getNumEntries() - 1; i >= 0; i--) {
      error += scanEntry(transId, tree, level, node.getEntry(i), path, callback);
    }
    if (level > 0) {
      // The nil-reference child is scanned after all the entries, so it comes last on its level.
      error += scanNode(
        transId,
        tree,
        tree.getObj(transId, node.getNilref()),
        path,
        callback);
    }
    return error;
  }

  public static int scanTree(long transId, BTree tree, ScanCallback callback)
    throws IOException {
    BTObject root = tree.getObj(transId, tree.getRootId());
    // The path has one slot for each level from 0 to the root's level, so a root at level 2 gets 3
    // slots.
    return scanNode(transId, tree, root, new BTObject[root.getLevel() + 1], callback);
  }
}
