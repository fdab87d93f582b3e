/*
 * Implements a B-tree index whose nodes are disk objects fetched through the index's object
 * manager, starting from the node at rootId. Callers queue leaf entries with insert and delete,
 * and execute then applies them in sorted batches through BTroutines: deletes first, then inserts.
 * Traversal methods record modifiedStamp in an IterData, so that next and prev can tell whether
 * the tree changed since the iterator was positioned and find their entry again. openOrCreate must
 * run before any other use, because it builds the key factories and creates an empty root when
 * none exists.
 */
package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;

import java.io.IOException;

public class BTree implements IndexConstants {
    private TreeIndexService index;
    private int indexId;
    private int rootId;

    private int attr;
    private int maxEntries;
    private int maxDupEntries;
    private int numEnt;
    private int numDupEnt;
    private int numDupLists;
    /**
     * Incremented by every batch delete or insert; readers compare it with the stamp held in their
     * IterData.
     */
    private int modifiedStamp;
    private int[] typeids;
    private int[] dataids;
    private BTKey kfactory;
    /**
     * Stays null, like dataids, when openOrCreate is given a negative data type id.
     */
    private BTKey dataFactory;
    /**
     * Pending work, created lazily by insert and delete and consumed by execute.
     */
    private CollectionImpl insertList;
    private CollectionImpl deleteList;

    /**
     * deinit runs first so every reference starts null; indexId stays 0, so isValid is false until
     * openOrCreate runs.
     */
    protected BTree(TreeIndexService index) {
        this.deinit();
        this.index = index;
        this.rootId = 0;
        this.indexId = 0;
        this.maxEntries = 0;
        this.maxDupEntries = 0;
        this.attr = 0;
        this.modifiedStamp = 0;
        this.numEnt = 0;
        this.numDupEnt = 0;
        this.numDupLists = 0;
    }

    /**
     * Removes a sorted batch, adjusting the entry count by the whole batch before any pass. Each
     * BTroutines.delete pass starts from the node returned by the previous pass and drops the
     * entries it removes from impl. The loop ends when impl or the current node is empty. For
     * example, with 5 entries, a pass that removes 3 leaves 2; if the next pass removes none,
     * throwNotFound is called.
     */
    protected final BTObject _delete(long l, CollectionImpl impl) throws NavajoException, NavajoFatalErrorException {
        ++this.modifiedStamp;
        BTObject obj = this.getObj(l, this.rootId);
        this.addNumEntries(l, -impl.size());
        int size = impl.size();

        while(impl.size() > 0 && !obj.isEmpty()) {
            try {
                obj = BTroutines.delete(l, this, obj, impl, null);
                // a pass that removes nothing means an entry was not found
                if (size == impl.size()) {
                    BTroutines.throwNotFound();
                } else {
                    size = impl.size();
                }
            } catch (TreeModifiedException e) {
                // A structural change ends the batch, and null is returned in place of a node.
                obj = null;
                break;
            }
        }

        return obj;
    }

    /**
     * Inserts a sorted batch, repeating BTroutines.insert until it has consumed every entry in
     * impl.
     */
    protected final void _insert(long l, CollectionImpl impl) throws NavajoException, NavajoFatalErrorException {
        ++this.modifiedStamp;
        BTObject obj = this.getObj(l, this.rootId);
        this.addNumEntries(l, impl.size());

        while(impl.size() > 0) {
            try {
                BTroutines.insert(l, this, obj, impl, null);
            } catch (TreeModifiedException e) {
                // root was split: move the old root to a new disk slot and put a new root above it
                BTObject orgObject = e.getOrgObject();
                // The old root is evicted from the cache and its disk id cleared, so store gives
                // it a fresh slot. This works the same way openOrCreate obtains an id for a new
                // root.
                this.getMgr().deleteFromCache(orgObject);
                orgObject.setDiskId(0);
                orgObject.store(l, true, true);
                // The new root reuses rootId one level higher, so the tree's root id never changes
                // after a split. Later passes start from this node.
                obj = new BTObject(this, this.rootId, orgObject.getLevel() + 1, orgObject.getDiskId());
                obj.insert(e.getNewEntry(), 0);
                obj.store(l, false, false);
            }
        }

    }

    protected final void addNumDupEntries(int i) {
        this.numDupEnt += i;
    }

    protected final void addNumDupLists(int i) {
        this.numDupLists += i;
    }

    /**
     * Only the entry count notifies the index of a change; the duplicate counters below do not.
     */
    protected final void addNumEntries(long l, int i) throws NavajoException {
        this.numEnt += i;
        this.index.changed(l);
    }

    public final IterData createIter() {
        return new IterData(this);
    }

    /**
     * Clears references and indexId, which makes isValid false; rootId and the counters are kept.
     */
    public final void deinit() {
        this.index = null;
        this.indexId = 0;
        this.typeids = null;
        this.dataids = null;
        this.deleteList = null;
        this.insertList = null;
        this.kfactory = null;
        this.dataFactory = null;
    }

    /**
     * Only queues the leaf; the tree is untouched until execute.
     */
    public final void delete(BTEntryLeaf leaf) throws NavajoException {
        if (this.deleteList == null) {
            this.deleteList = new CollectionImpl();
        }

        this.deleteList.add(leaf);
    }

    /**
     * Discards both pending lists without applying them.
     */
    final void deleteToDoLists() {
        this.deleteList = this.insertList = null;
    }

    /**
     * Deletes run before inserts, so a key deleted and inserted in the same batch ends up present.
     * If a call throws, its list stays queued because it is cleared only after success.
     */
    protected final void execute(long l) throws NavajoException, NavajoFatalErrorException {
        if (this.deleteList != null) {
            BTroutines.sort(this.deleteList);
            this._delete(l, this.deleteList);
            this.deleteList = null;
        }

        if (this.insertList != null) {
            BTroutines.sort(this.insertList);
            this._insert(l, this.insertList);
            this.insertList = null;
        }

    }

    public final boolean first(long l, IterData data) throws NavajoException, NavajoFatalErrorException {
        data.setModStamp(this.modifiedStamp);
        // Descends from the root with the direction flag false; last passes true.
        return BTroutines.goDown(l, this, this.getObj(l, this.rootId), data, false, null, null, null);
    }

    public final int getAttributes() {
        return this.attr;
    }

    /**
     * Valid only when openOrCreate received a non-negative data type id.
     */
    public final int getDataId() {
        return this.dataids[0];
    }

    protected final int[] getDataIds() {
        return this.dataids;
    }

    /**
     * Opens a secondary tree rooted at node i under the same index id. Its keys use this tree's
     * data types, and it has no data type of its own. It is capped by maxDupEntries and shares
     * modifiedStamp. Attribute 1 means hasData is false; bit 2 (unique) is added unless this tree
     * is a set. For example, a parent attr of 4 gives 1, and a parent attr of 0 gives 3.
     */
    protected final BTree getDupTree(long l, int i) throws NavajoException {
        BTree tree = new BTree(this.getIndex());
        int i1 = 1;
        if (!this.isSet()) {
            i1 |= 2;
        }

        int[] dataIds = this.getDataIds();
        tree.openOrCreate(l, this.getIndexId(), i, dataIds, -1, i1, this.getMaxDupEntries(), 0, this.numDupEnt, 0, 0);
        tree.setModStamp(this.modifiedStamp);
        return tree;
    }

    protected final TreeIndexService getIndex() {
        return this.index;
    }

    public final int getIndexId() {
        return this.indexId;
    }

    public final int getMaxDupEntries() {
        return this.maxDupEntries;
    }

    public final int getMaxEntries() {
        return this.maxEntries;
    }

    protected final IndexObjectManager getMgr() {
        return this.index.getIndexObjectManager();
    }

    public final int getModifiedStamp() {
        return this.modifiedStamp;
    }

    public final int getNumDupEntries() {
        return this.numDupEnt;
    }

    public final int getNumDupLists() {
        return this.numDupLists;
    }

    public final int getNumEntries() {
        return this.numEnt;
    }

    protected final BTObject getObj(long l, int i) throws NavajoException, NavajoFatalErrorException {
        return (BTObject)this.index.getIndexObjectManager().getObj(l, this, i);
    }

    public final int getRootId() {
        return this.rootId;
    }

    public final int[] getTypeIds() {
        return this.typeids;
    }

    /**
     * Attribute bits: a clear bit 1 means entries carry data, bit 2 means unique, and bit 4 means
     * set.
     */
    public final boolean hasData() {
        return (this.attr & 1) == 0;
    }

    public final void insert(BTEntryLeaf leaf) throws NavajoException {
        if (this.insertList == null) {
            this.insertList = new CollectionImpl();
        }

        this.insertList.add(leaf);
    }

    public final boolean isSet() {
        return (this.attr & 4) != 0;
    }

    public final boolean isUnique() {
        return (this.attr & 2) != 0;
    }

    public final boolean isValid() {
        return this.indexId != 0;
    }

    public final boolean last(long l, IterData data) throws NavajoException, NavajoFatalErrorException {
        data.setModStamp(this.modifiedStamp);
        return BTroutines.goDown(l, this, this.getObj(l, this.rootId), data, true, null, null, null);
    }

    public final boolean lookup(long l, IterData data, BTEntry entry) throws NavajoException, NavajoFatalErrorException {
        data.setModStamp(this.modifiedStamp);
        return BTroutines.goDown(l, this, this.getObj(l, this.rootId), data, true, entry, null, null);
    }

    public final boolean lookup(long l, IterData data, BTKey key) throws NavajoException, NavajoFatalErrorException {
        // Searches for a key alone by wrapping it in a leaf with null data.
        return this.lookup(l, data, new BTEntryLeaf(key, null));
    }

    protected final BTKey makeDataReadIn(DataInputStream stream) throws IOException {
        return this.dataFactory.makeKeyReadIn(stream);
    }

    protected final BTKey makeKeyReadIn(DataInputStream stream) throws IOException {
        return this.kfactory.makeKeyReadIn(stream);
    }

    /**
     * An uninitialized iterator starts at first. Otherwise, if the stamp differs, the stored key
     * and user data are looked up again before stepping by i.
     */
    public final boolean next(long l, IterData data, int i) throws NavajoException, NavajoFatalErrorException {
        if (data.isInitialized()) {
            // tree changed since the iterator was positioned: find its entry again
            if (this.modifiedStamp != data.getModStamp()) {
                this.lookup(l, data, new BTEntryLeaf(data.getKey(), data.getUserData()));
            }

            return BTroutines.next(l, this, data, i);
        } else {
            return this.first(l, data);
        }
    }

    /**
     * A negative i means entries carry no data. When rootId is 0, an empty level-0 node is stored
     * and its assigned disk id becomes the root. The root id is returned so the caller can keep
     * it.
     */
    protected final int openOrCreate(long l, int indexId, int rootId, int[] typeids, int i, int attr, int maxEntries, int maxDupEntries, int numEnt, int numDupEnt, int numDupLists) throws NavajoException {
        this.indexId = indexId;
        this.rootId = rootId;
        this.typeids = typeids;
        this.kfactory = BTKey.makeKey(typeids);
        if (i >= 0) {
            this.dataids = new int[1];
            this.dataids[0] = i;
            this.dataFactory = BTKey.makeKey(this.dataids);
        }

        this.attr = attr;
        this.maxEntries = maxEntries;
        this.maxDupEntries = maxDupEntries;
        this.numEnt = numEnt;
        this.numDupEnt = numDupEnt;
        this.numDupLists = numDupLists;
        if (this.rootId == 0) {
            BTObject object = new BTObject(this, 0, 0, 0);
            object.store(l, false, false);
            this.rootId = object.getDiskId();
        }

        return this.rootId;
    }

    /**
     * Mirrors next, but an uninitialized iterator starts at last.
     */
    public final boolean prev(long l, IterData data, int i) throws NavajoException, NavajoFatalErrorException {
        if (data.isInitialized()) {
            if (this.modifiedStamp != data.getModStamp()) {
                this.lookup(l, data, new BTEntryLeaf(data.getKey(), data.getUserData()));
            }

            return BTroutines.prev(l, this, data, i);
        } else {
            return this.last(l, data);
        }
    }

    /**
     * Overwrites the counters directly and, unlike addNumEntries, does not notify the index.
     */
    protected final void resetNums(int numEnt, int numDupEnt, int numDupLists) {
        this.numEnt = numEnt;
        this.numDupEnt = numDupEnt;
        this.numDupLists = numDupLists;
    }

    /**
     * Replaces any pending deletes; execute sorts the list before applying it.
     */
    protected final void setDeleteList(CollectionImpl deleteList) {
        this.deleteList = deleteList;
    }

    protected final void setInsertList(CollectionImpl insertList) {
        this.insertList = insertList;
    }

    /**
     * Used by getDupTree so the secondary tree starts with this tree's stamp.
     */
    protected final void setModStamp(int modifiedStamp) {
        this.modifiedStamp = modifiedStamp;
    }
}
