package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;

/**
 * Collection of b+tree routines
 */
final class BTroutines implements IndexConstants {
    // create the sorted todo list for the duplicate tree of one key
    private static CollectionImpl buildToDoList4Dup(BTKey key, CollectionImpl todoList,
                                                    BTKey newEntry)
            throws IndexException {
        int objNo = todoList.size();
        BTEntry newtodo = null;
        BTKey tmp = null;
        int entriesFound = 0;
        boolean newObjToInsert = (newEntry != null) ? true : false;
        boolean newObjInserted = false;
        boolean insertTodoEntry = false;

        // Create list with all entries that could be dupe for index entry
        // The dupe candidates are found as long as todo entries have the
        // same key. Can stop as soon as different key gets found.
        // The new object to be inserted is added at the correct position.
        for (int i = 0; i < objNo; ++i) {
            if (key.compare(todoList.get(i).getKey()) == 0) ++entriesFound;
            else break;
        }

        CollectionImpl dupList = new CollectionImpl();

        // Room for the run, plus one slot when a new entry is added.
        dupList.ensureCapacity(entriesFound + ((newObjToInsert) ? 1 : 0));

        for (int i = 0; i < entriesFound; ++i) {
            newtodo = todoList.set(i, null);
            insertTodoEntry = false;

            if (newEntry != null) {
                // The new entry goes in front of the first candidate whose user data is not
                // smaller than it.
                if (newEntry.compare(newtodo.getUserData()) <= 0) insertTodoEntry = true;
            }

            if (insertTodoEntry) {
                todoList.set(i, newtodo);
                --i;
                newObjInserted = true;

                dupList.add(new BTEntryLeaf(newEntry, null));
                newEntry = null;
            } else {

                // create new leaf for dup list. already dupes are
                // expanded 1:1
                if (newtodo instanceof BTEntryLeaf) {
                    // A leaf entry is reused as it is; its user data becomes its key in the
                    // duplicate tree.
                    newtodo.setUserDataAsKey();
                    dupList.add(newtodo);
                } else {
                    // Any other entry contributes only its user data, wrapped in a new leaf, and
                    // loses that user data.
                    tmp = newtodo.getUserData();
                    dupList.add(new BTEntryLeaf(tmp, null));
                    newtodo.setUserData(null);
                }
            }
        }

        // The new entry is larger than every candidate, or there were no candidates, so it is
        // appended at the end.
        if (!newObjInserted && (newEntry != null)) {
            // new entry is dupe and will be added as new entry
            dupList.add(new BTEntryLeaf(newEntry, null));
        }


        // The list is sorted so the duplicate tree receives its keys in order.
        sort(dupList);

        return dupList;
    }

    // store the changed b+tree object and chain a new right object behind it
    private static void chainAndStore(long sessionId, BTObject curObj, BTObject 
    		newObj, boolean incCount)
            throws NavajoException {
        // newObj takes over curObj's right link and is stored before its disk id is linked into
        // curObj. This keeps the chain cur -> new -> old right unbroken.
        if (newObj != null) {
            newObj.setRight(curObj.getRight());
            newObj.store(sessionId, newObj.getRight() != 0, false);
            curObj.setRight(newObj.getDiskId());
        }
        // incCount is passed for both store flags.
        curObj.store(sessionId, incCount, incCount);
    }

    private static void checkEqual(BTree tree, BTEntry newEntry)
            throws IndexException {
        // Non-unique trees return silently, which lets the caller insert the equal key again.
        if (tree.isUnique()) {
            String indexName = tree.getIndex().getIndexName(tree.getIndexId());
            String newkey = newEntry.getKey().toString();
            String newdata = (newEntry.getUserData() != null) ?
                    (newEntry.getUserData().toString()) : ("null");

            throw new NavajoDuplicateKeyException(
                    new StringBuffer("duplicate key '").append(
                            newkey).append("',")
                            .append(" data:(").append(newdata).append(")")
                            .append(" for ").append(indexName).toString(),
                    newkey, newdata, indexName);
        }
    }

    // delete from objects
    protected static BTObject delete(long sId, BTree tree, BTObject curObj,
                                     CollectionImpl todoList,
                                     BTKey nextKey)
            throws NavajoException,
            NavajoFatalErrorException {
        // Level 0 is a leaf; every higher level is an inner node.
        if (curObj.getLevel() > 0) return deleteFromNode(sId, tree, curObj, todoList, nextKey);
        else return deleteFromLeaf(sId, tree, curObj, todoList, nextKey);
    }

    // erase the subtree or duplicate tree referenced by an entry
    private static void deleteEntry(long sId, BTree tree, int parentLevel, BTEntry delEntry)
            throws NavajoException,
            NavajoFatalErrorException {
        // In an inner node each entry references a whole subtree. In a leaf, a non-zero sub ref
        // means a duplicate tree, which is erased through its own BTree.
        if (parentLevel > 0) {
            BTObject subObj = null;
            subObj = tree.getObj(sId, delEntry.getSubRefId());
            deleteNode(sId, tree, subObj);
        } else if (delEntry.getSubRefId() != 0) {
            BTree dupTree = tree.getDupTree(sId, delEntry.getSubRefId());
            BTObject subObj = dupTree.getObj(sId, delEntry.getSubRefId());

            int parentLevel2 = subObj.getLevel() + 1;
            deleteNode(sId, dupTree, subObj);
        }
    }

    // go through all todo objects and delete them. delete is handled as iteration
    // through leafs. delete is either object or duplicateObject in tree
    private static BTObject deleteFromLeaf(long sId, BTree tree, BTObject leafObj,
                                           CollectionImpl todoList,
                                           BTKey nextKey)
            throws NavajoException,
            NavajoFatalErrorException {
        boolean objModified = false;
        int unDeletedObjNo = todoList.size();
        BTEntry curEntry = null;
        IterData iterData = new IterData(tree);
        boolean found = false;
        int posInObj = 0;
        int todoIndex = 0;

        // now find every object of todo list in object, delete it
        // and remove the handled objects from todo list. if entrycount in object drops to
        // zero then the caller removes the object from the index tree
        while (unDeletedObjNo > 0) {
            curEntry = todoList.get(todoIndex);

            if ((nextKey != null) && (curEntry.getKey().compare(nextKey) >= 0))
                // we will not find more objects to delete
                break;

            found = leafObj.find(curEntry, iterData, posInObj);
            posInObj = iterData.getPos();

            if (!found) {
                // a missing key is only tolerated in non-unique indexes without data
                if (!tree.hasData() && !tree.isUnique()) break;
                // throwNotFound always throws, so the code below never sees a missing entry.
                throwNotFound();
            }

            if (tree.hasData() && iterData.getEntry().getSubRefId() != 0) {
                // we have data as subTree
                if (todoIndex > 0) {
                    // we have deleted some objects, so
                    // remove them from todo list
                    todoList.removeRange(0, todoIndex);
                    todoIndex = 0;
                }
                // delete the duplicates of the found entry
                int rv =
                        deleteFromdup(sId, tree, iterData.getEntry(), todoList);

                unDeletedObjNo = todoList.size();

                // 0 means the duplicate tree was emptied and the leaf entry is removed. 1 means
                // the single remaining duplicate was folded back into the entry. Larger values
                // mean the entry stays, with a smaller duplicate tree.
                if (rv <= 1) {
                    if (rv == 0) {
                        leafObj.delete(posInObj);
                    }
                    objModified = true;
                }
                continue;
            }

            // now delete found object
            leafObj.delete(posInObj);

            // found object could be removed from list of things to delete
            todoList.set(todoIndex, null);
            ++todoIndex;
            --unDeletedObjNo;
            objModified = true;
        }

        // An empty leaf is deleted by the caller, except the root, which stays even when empty.
        boolean delNode = (leafObj.getNumEntries() == 0) && (leafObj.getDiskId() != tree.getRootId());

        if ((objModified) && !delNode)
            // store correct leaf node
            chainAndStore(sId, leafObj, null, true);

        // now remove the dealt objects from todo list
        if (todoIndex > 0) todoList.removeRange(0, todoIndex);

        // A non-null original object tells the parent to unlink and erase this leaf, so the leaf
        // is not stored first.
        if (delNode) throw new TreeModifiedException(leafObj, null, null);

        return leafObj;
    }

    private static BTObject deleteFromNode(long sId, BTree tree, BTObject nodeObj,
                                           CollectionImpl todoList,
                                           BTKey nextKey)
            throws NavajoException,
            NavajoFatalErrorException {
        BTEntry entry2Del = todoList.get(0);
        IterData iterData = new IterData(tree);
        nodeObj.find(entry2Del, iterData, 0);
        int posInObj = iterData.getPos();
        int subRefId = nodeObj.getNilref();
        BTObject subObj = null;

        if (posInObj >= 0) subRefId = iterData.getEntry().getSubRefId();

        if ((posInObj + 1) < nodeObj.getNumEntries())
            // the next entry's key limits the deletion in the sub object
            nextKey = nodeObj.getEntry(posInObj + 1).getKey();

        subObj = tree.getObj(sId, subRefId);

        try {
            delete(sId, tree, subObj, todoList, nextKey);
        }
        // catch end of stack and node manipulation
        catch (TreeModifiedException tme) {
            // A non-null original object means the sub object became empty and is removed at this
            // level.
            boolean nodeDeleted = (tme.getOrgObject() == null) ? false : true;
            boolean theRoot = (nodeObj.getDiskId() == tree.getRootId()) ? true : false;
            int[] toStore = null;
            int storeNum = 0;

            // right references still to be corrected by the caller
            if (tme.getRightIds() != null) {
                // toStore holds one right id per level below, starting at the leaf level. A value
                // of -1 leaves that level unchanged.
                toStore = tme.getRightIds();
                storeNum = toStore.length;
            }

            if (posInObj < 0) {
                // we are at the head of the node. store new nilref into our node
                if (nodeDeleted) {
                    if (nodeObj.getNumEntries() > 0) {
                        // remove first sub ref and use it as new nilref
                        BTEntry firstSub = nodeObj.delete(0);
                        nodeObj.setNilRef(firstSub.getSubRefId());
                    }
                    else if (!theRoot)
                        nodeObj.setNilRef(0);
                }
                
                // The head sub object has no left neighbour inside this node. Its right-link fix
                // is therefore appended for this level and passed up to the caller.
                if (!theRoot) {
                    int[] pRight = toStore;
                    // adjust size and init
                    toStore = new int[storeNum + 1];

                    for (int i = 0; i < storeNum; ++i) toStore[i] = pRight[i];

                    // -1 marks a level whose right reference stays unchanged
                    if (nodeDeleted) toStore[storeNum] = subObj.getRight();
                    else toStore[storeNum] = -1;
                    ++storeNum;
                } else toStore = null;
            } else {
                // the left neighbour of the sub object takes over its right reference
                int newPNilRef = nodeObj.getNilref();

                if (posInObj > 0) newPNilRef = nodeObj.getEntry(posInObj - 1).getSubRefId();

                BTObject leftObj = null;
                leftObj = tree.getObj(sId, newPNilRef);

                if (nodeDeleted) {
                    // sub object was removed, so chain its right
                    // object to the object before
                    leftObj.setRight(subObj.getRight());
                    leftObj.store(sId, true, true);

                    // delete entry of removed sub object
                    nodeObj.delete(posInObj);
                }

                if (toStore != null) {
                    // now update right references along the last entries of the left subtree
                    BTObject gearBox = leftObj;
                    // Walk down the last children of the left subtree, consuming toStore from its
                    // end. With storeNum 2, toStore[1] goes to leftObj's last child and toStore[0]
                    // one level further down.
                    int loopEnd = storeNum;

                    while (loopEnd-- > 0) {
                        newPNilRef = gearBox.getNilref();

                        if (gearBox.getNumEntries() > 0) newPNilRef =
                                gearBox.getEntry(gearBox.getNumEntries() - 1).getSubRefId();
                        gearBox = tree.getObj(sId, newPNilRef);

                        if (toStore[loopEnd] >= 0) {
                            gearBox.setRight(toStore[loopEnd]);
                            gearBox.store(sId, true, true);
                        }
                    }
                    // All pending right references are handled here, so nothing is passed up.
                    toStore = null;
                }
            }

            if (theRoot && (nodeObj.getNumEntries() == 0)) {
                // empty root: move the subtree up by swapping disk ids,
                // so the root keeps its disk id, and erase the empty levels
                if (nodeDeleted) {
                    // The removed sub object is erased unless it is the nilref, which is reused
                    // below.
                    if (subObj.getDiskId() != nodeObj.getNilref())
                        subObj.erase(sId);

                    int toDelRef = 0;
                    int subsubObjRef = 0;

                    BTObject delObj = null;

                    toDelRef = nodeObj.getDiskId();

                    // remove root memory
                    tree.getMgr().deleteFromCache(nodeObj);

                    delObj = nodeObj;

                    // Each round, the child takes the parent's disk id and the parent is erased
                    // under the child's old id. The root id therefore ends up on the first level
                    // that has entries.
                    do {
                        // first get underneath BTObject
                        subObj = tree.getObj(sId, delObj.getNilref());

                        // remove underneath BTObject from cache
                        tree.getMgr().deleteFromCache(subObj);

                        // now save its ref
                        subsubObjRef = subObj.getDiskId();

                        // switch disk ids before removing objects
                        subObj.setDiskId(toDelRef);
                        delObj.setDiskId(subsubObjRef);
                        delObj.erase(sId);

                        // go deeper
                        delObj = subObj;
                    } while (delObj.getNumEntries() == 0);

                    // last found object is the new root
                    delObj.store(sId, false, false);
                    nodeObj = delObj;
                }
            } else {
                if (nodeDeleted) {
                    subObj.erase(sId);
                }

                if (nodeObj.getNilref() == 0)
                    // nodeObj has no sub ref anymore and could be deleted by caller
                    throw new TreeModifiedException(nodeObj, null, toStore);

                // now store the node.
                chainAndStore(sId, nodeObj, null, false);

                if (toStore != null)
                    // right references still to be corrected by the caller
                    throw new TreeModifiedException(null, null, toStore);
            }
        }

        return nodeObj;
    }

    /**
     * Returns 0 if the key's duplicates are gone, 1 if one value was left and folded back into the
     * entry, or at least 2 if the duplicate tree stays.
     */
    private static int deleteFromdup(long sId, BTree tree, BTEntry dupParentEntry,
                                     CollectionImpl todoList)
            throws NavajoException,
            NavajoFatalErrorException {
        // delete the todo entries of one key from its duplicate tree
        int retValue = -1;
        int dupNo = 0;

        // create a collection with bt objects from todo list
        CollectionImpl ddList = buildToDoList4Dup(dupParentEntry.getKey(), todoList, null);

        dupNo = ddList.size();

        int subRef = dupParentEntry.getSubRefId();
        if (subRef != 0) {
            BTree dupTree = tree.getDupTree(sId, subRef);
            Object dupTreeLevel1 = null;

            dupTreeLevel1 = dupTree._delete(sId, ddList);

            // level*2 + entries: a leaf root with 0 or 1 entries gives 0 or 1, and any inner root
            // gives at least 2. For example, a level-1 root with 0 entries gives 2.
            retValue = (((BTObject) dupTreeLevel1).getLevel() * 2) +
                    ((BTObject) dupTreeLevel1).getNumEntries();

            if (retValue == 1) {
                // we have only one entry in dup tree, so convert it to the
                // bt and delete tree
                BTEntry remainEntry = ((BTObject) dupTreeLevel1).delete(0);
                ((BTEntryLeaf) dupParentEntry).setUserData(remainEntry.getKey());
                tree.addNumDupEntries(-1);
            }

            // With at most one value left, the tree is detached and its root erased.
            if (retValue <= 1) {
                dupParentEntry.setSubRefId(0);
                tree.addNumDupLists(-1);

                ((BTObject) dupTreeLevel1).erase(sId);
            }
        } else {
            dupNo = 1;
            retValue = 0;
        }

        // remove todo list
        if (dupNo > 0) {
            tree.addNumDupEntries(-dupNo);
            todoList.removeRange(0, dupNo);
        }

        return retValue;
    }

    /**
     * Erases bottom-up: entries from last to first, then the nilref subtree, then the node itself.
     * Leaf entries take their duplicate trees with them.
     */
    private static void deleteNode(long sId, BTree tree, BTObject node)
            throws NavajoException,
            NavajoFatalErrorException {
        int size = 0;
        int level = 0;
        BTEntry delEntry = null;

        size = node.getNumEntries();
        level = node.getLevel();

        while (--size >= 0) {
            // go through downlevel entries
            delEntry = node.getEntry(size);
            deleteEntry(sId, tree, level, delEntry);
        }

        // delete sub obj depending on level
        if (level > 0) {
            // first get underneath BTObject
            BTObject subObj = null;
            subObj = tree.getObj(sId, node.getNilref());
            deleteNode(sId, tree, subObj);
        }
        // this is last object in stack erase it
        node.erase(sId);
    }

    /**
     * The root object is erased too.
     */
    protected static void deleteTree(long sId, BTree tree)
            throws NavajoException,
            NavajoFatalErrorException {
        // remove tree from the bottom
        BTObject rootObj = null;

        rootObj = tree.getObj(sId, tree.getRootId());
        deleteNode(sId, tree, rootObj);
    }

    /**
     * Descends from node to a leaf, either searching toFind or heading for the first entry (the
     * last if reverse). When both arrays are given, they receive the object and position per
     * level, indexed by level, so they need root level + 1 slots. Returns false when a find
     * misses.
     */
    protected static boolean goDown(long sId, BTree tree, BTObject node, IterData data,
                                    boolean reverse, BTEntry toFind,
                                    BTObject[] objects, int[] pos)
            throws NavajoException,
            NavajoFatalErrorException {
        BTEntry curEn = null;
        boolean success = true;

        boolean rv = false;
        int entryCount = node.getNumEntries();
        BTObject subObj = null;
        int offset = -1;
        boolean allObjectsRequired = (objects != null) && (pos != null);
        boolean findRequired = (toFind == null) ? false : true;

        if (findRequired) {
            rv = node.find(toFind, data, 0);
            offset = data.getPos();
            // A find always positions forward.
            reverse = false;
        }
        // no find requested, so we use first or last as current object
        else if (reverse) offset = entryCount - 1;

        if (node.getLevel() > 0) {
            int nodeRef = node.getNilref();

            if (offset >= 0) nodeRef = node.getEntry(offset).getSubRefId();
            subObj = tree.getObj(sId, nodeRef);
            rv = goDown(sId, tree, subObj, data, reverse, toFind, objects, pos);
        }
        // current node is leaf
        else {
            curEn = null;
            
            if (findRequired) {
                // On a miss, the duplicate tree of the entry at the found position is entered at
                // its last element. The result is still forced to false at the end.
                if (!rv) {
                    findRequired = false;
                    reverse = true;
                    success = false;
                    rv = false;
                }

                curEn = data.getEntry();
            }
            // no find requested, so we use first or last as current object
            else {
                // object may be empty, this could result from a truncated index
                if (entryCount > 0) {
                    if (!reverse) offset = 0;
                    curEn = node.getEntry(offset);
                    rv = true;
                }

                // now set this iterators init info...
                data.setAll(node.getDiskId(), curEn, offset);
            }

            // set subIter
            if ((curEn != null) && (curEn.getSubRefId() != 0)) {
                // we have a duplicate tree to search thru
                int subRootId = curEn.getSubRefId();
                BTree subTree = tree.getDupTree(sId, subRootId);

                data.setSub(subTree.createIter());

                curEn = null;

                // find with duplicates searches the user data in the duplicate tree
                if (findRequired && (toFind.getUserData() != null))
                    // the duplicate tree contains only keys
                    curEn = new BTEntryLeaf(toFind.getUserData(), null);

                // continue finding in subIter
                rv = goDown(sId, subTree, subTree.getObj(sId, subRootId), data.getSub(), reverse, curEn, null, null);
            } else
                // set sub info to null
                data.setSub(null);
        }

        // These are written on the way back up, so lower levels are filled first.
        if (allObjectsRequired) {
            int curLevel = node.getLevel();

            objects[curLevel] = node;
            pos[curLevel] = offset;
        }

        // A failed find is reported even if the duplicate descent succeeded.
        if (!success) rv = success;

        return rv;
    }

    protected static void insert(long sId, BTree tree, BTObject curObj,
                                 CollectionImpl todoList,
                                 BTKey nextKey)
            throws NavajoException,
            NavajoFatalErrorException {
        if (curObj.getLevel() > 0) insert2Node(sId, tree, curObj, todoList, nextKey);
        else insert2Leaf(sId, tree, curObj, todoList, nextKey);
    }

    // insert the todo entries below nextKey into a leaf, splitting it if needed
    private static void insert2Leaf(long sId, BTree tree, BTObject leafObj,
                                    CollectionImpl todoList,
                                    BTKey nextKey)
            throws NavajoException,
            NavajoFatalErrorException {
        int unInsertedObjNo = todoList.size();
        int maxObjEntries = tree.getMaxEntries();

        BTEntry newEntry = null;
        BTObject nextObj = null;
        BTObject orgObj = leafObj;
        boolean found = false;
        int todoIndex = 0;
        int posInObj = 0;
        boolean success = false;
        IterData iterData = new IterData(tree);

        // now insert every object of todo list into object
        // and remove inserted objects from todo list.

        while (unInsertedObjNo > 0) {
            newEntry = todoList.get(todoIndex);

            if ((nextKey != null) && (newEntry.getKey().compare(nextKey) >= 0)) {
                // we will not find more objects to insert
                break;
            }

            found = leafObj.find(newEntry, iterData, posInObj);
            posInObj = iterData.getPos();

            if (!found) {
                // insert behind the found position
                if (posInObj < leafObj.getNumEntries()) posInObj = posInObj + 1;
            }
            else {
                // A unique tree throws here. Without data, an equal key in a non-unique tree is
                // inserted as another entry.
                checkEqual(tree, newEntry);
            }

            if (found && tree.hasData()) {
                // we have data as subTree
                if (todoIndex > 0) {
                    // we have inserted some objects, so
                    // remove them from todo list
                    todoList.removeRange(0, todoIndex);
                    todoIndex = 0;
                }

                BTEntry foundEntry = iterData.getEntry();
                boolean subTreeCreated = false;

                // insert the duplicates into the subTree of this indexEntry
                subTreeCreated = insert2dup(sId, tree, foundEntry, todoList);

                // The leaf only needs storing when a new duplicate tree changed the entry.
                if (subTreeCreated) success = true;
                unInsertedObjNo = todoList.size();
                continue;
            }

            success = true;

            // split current object if entries limit is reached
            if (leafObj.getNumEntries() == maxObjEntries) {
                if (leafObj == nextObj) {
                    // next object already filled
                    break;
                } else if (nextObj == null) {
                    // create right object needed for split
                    nextObj = new BTObject(tree, 0, 0, 0);
                }

                // A position past the last slot continues at the front of the right object, and
                // the entry is searched again there.
                if (posInObj >= maxObjEntries) {
                    // we insert at the begin of next object
                    posInObj = 0;
                    leafObj = nextObj;
                    continue;
                } else
                    // move the last entry to the next object
                    move2Right(leafObj, nextObj, maxObjEntries - 1);
            }

            // now insert new object at found position
            leafObj.insert(newEntry, posInObj);
            todoList.set(todoIndex, null);
            ++todoIndex;
            --unInsertedObjNo;
        }

        if (nextObj != null) {
            // we have a split. fill the original leaf to maximum if it is the
            // last one in the chain, otherwise split entries evenly
            int moveStart = maxObjEntries;

            // orgObj's right link is still the old neighbour here. Example: max 10, org 10
            // entries, next 3 gives moveStart (10+3+1)/2 = 7, so org keeps 7 and next gets 6. A
            // rightmost leaf uses moveStart 10, moves nothing and stays full.
            if (orgObj.getRight() != 0)
                moveStart = (orgObj.getNumEntries() + nextObj.getNumEntries() + 1) / 2;

            // move objects from orig leaf obj to new objects
            move2Right(orgObj, nextObj, moveStart);
        }

        if (success) {
            // nextObj is stored first, so its disk id is valid for the split entry below.
            chainAndStore(sId, orgObj, nextObj, true);
        }

        // now remove the dealt objects from todo list
        if (todoIndex > 0) todoList.removeRange(0, todoIndex);

        if (nextObj != null) {
            newEntry = nextObj.getEntry(0);
            // key of first entry in right object becomes the node key
            newEntry = new BTEntryNode(newEntry.getKey(), nextObj.getDiskId());

            // throw split information
            throw new TreeModifiedException(orgObj, newEntry, null);
        }
    }

    // insert into the sub object and handle its split
    private static void insert2Node(long sId, BTree tree, BTObject nodeObj,
                                    CollectionImpl todoList,
                                    BTKey nextKey)
            throws NavajoException,
            NavajoFatalErrorException {
        BTEntry newEntry = todoList.get(0);

        IterData iterData = new IterData(tree);
        nodeObj.find(newEntry, iterData, 0);
        int posInObj = iterData.getPos();
        int subRefId = nodeObj.getNilref();
        BTObject subObj = null;

        // Position -1 means the key lies before the first entry, so nilref is used.
        if (posInObj >= 0) subRefId = iterData.getEntry().getSubRefId();

        if ((posInObj + 1) < nodeObj.getNumEntries()) {
            // the next entry's key limits the insertion in the sub object
            nextKey = nodeObj.getEntry(posInObj + 1).getKey();
        }


        subObj = tree.getObj(sId, subRefId);
        try {
            insert(sId, tree, subObj, todoList, nextKey);
        }
        // catch end of stack and do node manipulation
        catch (TreeModifiedException tme) {
            int maxObjectEntries = tree.getMaxEntries();
            BTEntry orgData = null;
            BTObject nextObj = null;
            int moveStart = maxObjectEntries;
            
            // The split entry goes right after the entry whose sub object split; position -1
            // (nilref) gives 0.
            posInObj += 1;

            // insert the split entry into our current node
            nodeObj.insert(tme.getNewEntry(), posInObj);

            // split our current node if necessary
            if (nodeObj.getNumEntries() > maxObjectEntries) {
                nextObj = new BTObject(tree, 0, nodeObj.getLevel(), 0);
                // Example: max 10 with 11 entries gives moveStart 6. Five entries move, the first
                // of them is promoted, and four remain in the right node. A rightmost node moves
                // and promotes one entry, leaving the right node with only a nilref.
                if (nodeObj.getRight() != 0)
                    moveStart = (nodeObj.getNumEntries() + 1) / 2;

                move2Right(nodeObj, nextObj, moveStart);

                // key of first entry in right object needs to be the next
                // level node propagation key and object becomes its subRef
                orgData = nextObj.delete(0);

                nextObj.setNilRef(orgData.getSubRefId());

                // subRefId is set once the right object is stored
                orgData = new BTEntryNode(orgData.getKey(), 0);
            }
            chainAndStore(sId, nodeObj, nextObj, false);

            if (nextObj != null) {
                orgData.setSubRefId(nextObj.getDiskId());
                // we have split the node so return freshly created node ref to caller
                throw new TreeModifiedException(nodeObj, orgData, null);
            }
        }
    }

    // insert the todo entries of one key into its duplicate tree,
    // creating the duplicate tree if it doesn't exist yet
    private static boolean insert2dup(long sId, BTree tree, BTEntry dupParentEntry,
                                      CollectionImpl todoList)
            throws NavajoException,
            NavajoFatalErrorException {
        boolean newDupCreated = false;
        BTKey tmpIter = null;
        CollectionImpl ddList = null;
        int ddSize = 0;

        BTEntryLeaf iterData = (BTEntryLeaf) dupParentEntry;
        boolean oldIterExists = (iterData.getSubRefId() != 0) ? true : false;

        // the existing data of the entry has to be added to a new duplicate tree
        tmpIter = null;

        // Only when the duplicate tree is new does the entry's current user data join the list, as
        // one more duplicate.
        if (!oldIterExists) tmpIter = iterData.getUserData();

        ddList = buildToDoList4Dup(iterData.getKey(), todoList, tmpIter);
        ddSize = ddList.size();

        // The count includes the old data value.
        tree.addNumDupEntries(ddSize);

        // build root object of subTree if not exists
        BTree subTree = tree.getDupTree(sId, iterData.getSubRefId());

        if (!oldIterExists) {
            newDupCreated = true;
            // update old entry with subRoot and invalidate the data element
            iterData.setSubRefId(subTree.getRootId());
            iterData.setUserData(null);
            tree.addNumDupLists(1);
        }
        // insert all elements into the dupTree at once
        subTree._insert(sId, ddList);

        ddList.clear();

        // the old data element was not in the todo list
        if (!oldIterExists) --ddSize;

        // remove the dealt objects from todo list
        todoList.removeRange(0, ddSize);

        // true only when this call created the tree, so the caller must store the leaf.
        return newDupCreated;
    }

    // move the entries from position posLast on to the front of dstObj
    private static void move2Right(BTObject orgObj, BTObject dstObj, int posLast) {
        BTEntry obj = null;

        int last = orgObj.getNumEntries();

        // we move the 'last' element to right page first pos until all
        // orgObj elements from posLast on are moved
        while (posLast < last) {
            // Moving from the back to position 0 keeps the order. Count 10 with posLast 7 puts
            // entries 7, 8 and 9 in front of dstObj's existing entries.
            obj = orgObj.delete(--last);
            dstObj.insert(obj, 0);
        } // of loop
    }

    /**
     * callLevel 1 skips the sub iterator. callLevel 2 only advances the sub iterator and returns
     * false when it is exhausted. Other values do both.
     */
    protected static boolean next(long sId, BTree tree, IterData iterData, int callLevel)
            throws NavajoException,
            NavajoFatalErrorException {
        boolean rv = false;
        IterData subIter = iterData.getSub();

        // traverse subTree as long as it delivers data
        if (subIter != null && callLevel != 1) {
            BTree subTree = subIter.getTree();
            // The duplicate tree's stamp is set to the parent's before it is used.
            subTree.setModStamp(tree.getModifiedStamp());
            rv = subTree.next(sId, subIter, 0);
            if (rv) return rv;
            else
            // reset current subTree
                iterData.setSub(null);
        }

        if (callLevel == 2) return false;

        int offset = iterData.getPos() + 1;

        iterData.setPos(offset);
        iterData.setEntry(null);

        // as long as we don't have data and a valid object go on
        while (!rv) {
            // Objects are followed through their right links, and empty objects are passed over
            // with offset 0.
            BTObject curObj = tree.getObj(sId, iterData.getObjectId());

            // check if current object could deliver data
            if (offset < curObj.getNumEntries()) {
                iterData.setEntry(curObj.getEntry(offset));
                rv = true;
            }
            // check if end of object yet reached and fetch next object
            else if (curObj.getRight() != 0) {
                // create new pos and entry info for next object
                iterData.setAll(curObj.getRight(), null, 0);

                // set offset for possible next incarnation beginning if object is empty
                offset = iterData.getPos();
            }
            // no more objects to query
            else break;
        } // of loop (find data)

        // traverse subTree if exists
        if (rv && (iterData.getEntry().getSubRefId() != 0)) {
            // An entry with a duplicate tree yields its first duplicate; an empty duplicate tree
            // makes rv false.
            int subRoot = iterData.getEntry().getSubRefId();
            BTree subTree = iterData.getTree().getDupTree(sId, subRoot);

            iterData.setSub(subTree.createIter());
            rv = subTree.first(sId, iterData.getSub());
        } else {
            // reset current subTree
            iterData.setSub(null);
        }

        return rv;
    }

    /**
     * Leaves have no left link, so crossing a leaf's start needs a new descent from the root.
     */
    protected static boolean prev(long sId, BTree tree, IterData iterData, int callLevel)
            throws NavajoException,
            NavajoFatalErrorException {
        boolean rv = false;
        BTEntry startEntry = null;

        // traverse going backwards in subTree
        if ((iterData.getSub() != null) && (callLevel != 1)) {
            BTree subTree = iterData.getSub().getTree();
            subTree.setModStamp(tree.getModifiedStamp());
            rv = subTree.prev(sId, iterData.getSub(), 0);
            if (rv) return rv;
            else
            // reset current subTree
                iterData.setSub(null);
        }

        if (callLevel == 2) return false;

        // startEntry is the key searched again on that descent.
        startEntry = iterData.getEntry();
        // decrement current objPos
        iterData.setPos(iterData.getPos() - 1);
        iterData.setEntry(null);

        // as long as we don't have data and a valid object go on
        while (!rv) {
            // check if current object has a previous entry
            if (iterData.getPos() >= 0) {
                BTObject curObj = tree.getObj(sId, iterData.getObjectId());

                iterData.setEntry(curObj.getEntry(iterData.getPos()));
                rv = true;
            }
            // else find the previous leaf by going down from the root
            else {
                BTObject fromNode = tree.getObj(sId, tree.getRootId());
                int compLevel = fromNode.getLevel() + 1;
                // goDown writes at index level, so root level + 1 slots are needed.
                BTObject[] conteiners = new BTObject[compLevel];
                int[] sheriffs = new int[compLevel];
                boolean recFlag = false;

                recFlag = goDown(sId, tree, fromNode, iterData, false, startEntry, conteiners, sheriffs);

                BTObject betterFromNode = null;

                // level 0 of conteiner/sheriff not needed as we have already tested
                // this position for subTree and dataEntry
                for (int loop = 1; loop < compLevel; ++loop) {
                    // the lowest level with a valid position has a left sibling subtree
                    if (sheriffs[loop] >= 0) {
                        int tmpSubRefId = conteiners[loop].getNilref();

                        // Position 0 means the left sibling is the nilref.
                        if (sheriffs[loop] > 0)
                            tmpSubRefId = conteiners[loop].getEntry(sheriffs[loop] - 1).getSubRefId();
                        betterFromNode = tree.getObj(sId, tmpSubRefId);

                        break;
                    }
                    // else go one level up
                } // of loop

                // Without a left sibling at any level, or when startEntry was not found, there is
                // no previous entry.
                if ((betterFromNode != null) && recFlag) {
                    // take the last entry of the left sibling subtree
                    rv = goDown(sId, tree, betterFromNode, iterData, true, null, null, null);
                    // goDown has already placed the sub iterator on the last duplicate, so the
                    // final step is skipped.
                    if (rv) return rv;
                } else
                // could not find previous entry
                    break;
            }
        } // of loop (find data)

        // traverse subTree if exists
        if (rv && (iterData.getEntry().getSubRefId() != 0)) {
            int subRoot = iterData.getEntry().getSubRefId();
            BTree subTree = iterData.getTree().getDupTree(sId, subRoot);

            iterData.setSub(subTree.createIter());
            rv = subTree.last(sId, iterData.getSub());
        } else
        // reset current subTree
            iterData.setSub(null);

        return rv;
    }

    protected static final void sort(CollectionImpl list)
            throws IndexException {
        list.sort();
    }

    /**
     * Always throws, so callers never continue past it.
     */
    protected static void throwNotFound()
            throws IndexException
    {
        throw new IndexException("key not found");
    }
}
