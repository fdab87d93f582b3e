/*
 * Keeps each index's descriptor in a map from name to an inner record and persists them all as one
 * record of disk type 71: version, highest id, count, then each descriptor. Trees open lazily from
 * a descriptor's stored root id and settings. createTree claims the next id and removeIndex
 * deletes the tree before dropping its descriptor. writeOut refreshes entry counts from any open
 * tree before writing, and restart moves open trees from an older dictionary into this one by
 * name.
 */
package com.midaza.rt.backend.navajo.index;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/** used internally/manages all indices */
class IndexDictionary extends IndexObject {
    public static final int DISK_TYPE = 71;
    private static final int DISK_VERSION = 1;
    private int version;
    /**
     * Raised for each created index and never lowered on removal, so ids within a dictionary are
     * not reused after a drop.
     */
    private int highestIndexId;
    /**
     * Name to IDItem. It is null for a dictionary built from a record id until readIn fills it,
     * and null again after deinit.
     */
    private HashMap items;
    /**
     * createTree and removeIndex keep this equal to the map size; readIn loops over the count that
     * writeOut stores here.
     */
    private int num;

    protected IndexDictionary() {
        super(0);
        version = 1;
        highestIndexId = 0;
        num = 0;
        items = new HashMap();
    }

    protected IndexDictionary(int recordId) {
        super(recordId);
        version = 1;
        highestIndexId = 0;
        num = 0;
        items = null;
    }

    protected final synchronized BTree createTree(
        long txId,
        TreeIndexService tg,
        String name,
        int typeIds[],
        int dataTypeId,
        int attr,
        int maxFan,
        int maxDupFan) throws NavajoException {
        // Names are the map keys, so a duplicate name is rejected before any id is claimed.
        if (items.containsKey(name))
            throw new IndexException("index '" + name + "' not unique");
        IDItem it = new IDItem();
        // The id is pre-incremented, so the first index in a fresh dictionary gets 1.
        it.createTree(txId, tg, name, ++highestIndexId, typeIds, dataTypeId, attr, maxFan, maxDupFan);
        items.put(it.name, it);
        num++;
        return it.btree;
    }

    protected final void deinit(Set except) {
        IDItem it;
        for (Iterator iter = items.values().iterator(); iter.hasNext(); ) {
            it = (IDItem)iter.next();
            // Trees named in except are left open because restart handed them to another
            // dictionary; all other trees are closed.
            if (except != null && except.contains(it.name)) {
                it.deinit(false);
            } else {
                it.deinit(true);
            }
        }
        version = -1;
        highestIndexId = -1;
        num = 0;
        items = null;
    }

    protected final void execute(long txId) throws NavajoException, NavajoFatalErrorException {
        IDItem it;
        for (Iterator iter = items.values().iterator(); iter.hasNext(); ) {
            it = (IDItem)iter.next();
            if (it.btree != null)
                it.btree.execute(txId);
        }
    }

    protected final int getDiskType() {
        return DISK_TYPE;
    }

    protected final String getIndexName(int indexId) {
        IDItem d;
        for (Iterator iter = items.values().iterator(); iter.hasNext(); ) {
            d = (IDItem)iter.next();
            if (d.indexId == indexId)
                return d.name;
        }
        return null;
    }

    protected final Set getIndexNames() {
        return items.keySet();
    }
    
    /**
     * Keeps the dictionary in the cache when the manager's clear evicts removable objects.
     */
    public boolean isRemoveable() {
        return false;
    }

    protected final BTree openTree(long txId, TreeIndexService tg, String name) throws NavajoException {
        IDItem it = (IDItem)items.get(name);
        return it != null ? it.openTree(txId, tg) : null;
    }

    protected void readIn(DataInputStream in) throws IOException {
        IDItem it;
        int version0 = in.readInt();
        highestIndexId = in.readInt();
        num = in.readInt();
        items = new HashMap(1 + num);
        // The stored version is passed to each descriptor but is not kept in the version field.
        for (int i = 0; i < num; i++) {
            it = new IDItem();
            it.readIn(version0, in);
            items.put(it.name, it);
        }
    }

    protected final boolean removeIndex(long txId, TreeIndexService tg, String name) throws NavajoException, NavajoFatalErrorException {
        IDItem it = (IDItem)items.get(name);
        if (it != null) {
            // The tree must be open for its nodes to be deleted; it is then closed before the
            // descriptor is dropped.
            BTree bt = it.openTree(txId, tg);
            BTroutines.deleteTree(txId, bt);
            bt.deinit();
            items.remove(name);
            num--;
            return true;
        } else {
            return false;
        }
    }

    /**
     * For each name present in both dictionaries, this descriptor adopts the other's open tree.
     * The other dictionary is then deinitialised with those names excepted, so the shared trees
     * stay open.
     */
    protected final void restart(IndexDictionary iddic) {
        IDItem it;
        IDItem it2;
        for (Iterator iter = items.values().iterator(); iter.hasNext(); ) {
            it = (IDItem)iter.next();
            it2 = (IDItem)iddic.items.get(it.name);
            if (it2 != null)
                it.restart(it2);
        }
        iddic.deinit(items.keySet());
    }

    protected void writeOut(DataOutputStream out) throws IOException {
        IDItem it;
        out.writeInt(version);
        out.writeInt(highestIndexId);
        out.writeInt(num);
        for (Iterator iter = items.values().iterator(); iter.hasNext(); ) {
            it = (IDItem)iter.next();
            it.writeOut(version, out);
        }
    }

    /**
     * Descriptor of one index: key and data type ids, attributes, fan-out limits, entry counts and
     * the open tree, if any.
     */
    private class IDItem {
        private String name;
        private int indexId;
        private int rootid;
        private int typeIds[];
        private int dataId;
        private int attributes;
        private int maxEntries;
        private int maxDupEntries;
        private int numEnt;
        private int numDupEnt;
        private int numDupLists;
        /**
         * volatile so the double-checked lock in openTree publishes a fully built tree.
         */
        private transient volatile BTree btree;

        private IDItem() {
            // Starts from the defaults that deinit sets: 64 entries, 10 duplicate entries, data id
            // -1.
            deinit(false);
        }

        private final BTree createTree(
            long txId,
            TreeIndexService indexService,
            String name,
            int indexId,
            int typeIds[],
            int dataId,
            int attributes,
            int maxEntries,
            int maxDupEntries) throws NavajoException {
            // An already open tree is returned unchanged.
            if (btree != null) return btree;
            this.name = name;
            this.indexId = indexId;
            this.typeIds = typeIds;
            this.dataId = dataId;
            this.attributes = attributes;
            this.maxEntries = maxEntries;
            this.maxDupEntries = maxDupEntries;
            rootid = 0;
            openTree(txId, indexService);
            // If openOrCreate left the root id at 0, the tree reference is dropped and null is
            // returned.
            if (rootid == 0)
                btree = null;
            return btree;
        }

        private final void deinit(boolean deinitTree) {
            indexId = 0;
            rootid = 0;
            typeIds = null;
            dataId = -1;
            attributes = 0;
            maxEntries = 64;
            maxDupEntries = 10;
            numEnt = 0;
            numDupEnt = 0;
            numDupLists = 0;
            if (btree != null && deinitTree)
                btree.deinit();
            btree = null;
        }

        private final BTree openTree(long txId, TreeIndexService indexService) throws NavajoException {
            if (btree == null)
                synchronized (this) {
                    if (btree == null) {
                        BTree bt = new BTree(indexService);
                        // The root id returned by openOrCreate replaces the stored one; createTree
                        // passes 0 here.
                        rootid =
                            bt.openOrCreate(
                                txId,
                                indexId,
                                rootid,
                                typeIds,
                                dataId,
                                attributes,
                                maxEntries,
                                maxDupEntries,
                                numEnt,
                                numDupEnt,
                                numDupLists);
                        btree = bt;
                    }
                }
            return btree;
        }

        private void readIn(int version, DataInputStream in) throws IOException {
            name = in.readUTF();
            indexId = in.readInt();
            rootid = in.readInt();
            int len = in.readInt();
            typeIds = new int[len];
            for (int j = 0; j < typeIds.length; j++) {
                typeIds[j] = in.readInt();
            }
            dataId = in.readInt();
            attributes = in.readInt();
            maxEntries = in.readInt();
            maxDupEntries = in.readInt();
            numEnt = in.readInt();
            numDupEnt = in.readInt();
            numDupLists = in.readInt();
        }

        private final void restart(IDItem d) {
            // Adopts the other descriptor's tree and resets its counts to the values this
            // descriptor read from disk, then deletes the tree's to-do lists.
            btree = d.btree;
            if (btree != null)
                btree.resetNums(numEnt, numDupEnt, numDupLists);
            if (btree != null) {
                btree.deleteToDoLists();
            }
        }

        private void writeOut(int version, DataOutputStream out) throws IOException {
            out.writeUTF(name);
            out.writeInt(indexId);
            out.writeInt(rootid);
            out.writeInt(typeIds.length);
            for (int j = 0; j < typeIds.length; j++) {
                out.writeInt(typeIds[j]);
            }
            out.writeInt(dataId);
            out.writeInt(attributes);
            out.writeInt(maxEntries);
            out.writeInt(maxDupEntries);
            // Counts come from the open tree when there is one, and are also kept here for later
            // writes.
            if (btree != null) {
                numEnt = btree.getNumEntries();
                numDupEnt = btree.getNumDupEntries();
                numDupLists = btree.getNumDupLists();
            }
            out.writeInt(numEnt);
            out.writeInt(numDupEnt);
            out.writeInt(numDupLists);
        }
    }
}
