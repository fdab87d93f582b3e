/*
 * Maps buffer ids to records through a system B-tree whose key is the buffer id and whose data
 * holds the record id plus the buffer type. Two more trees index buffers by type: type2Buffer
 * holds (type, buffer id) entries and type2Num holds one count per type. Counts are cached in
 * memory as BufferCounter objects, loaded lazily from type2Num and written back only by flush. The
 * highest buffer id given out is kept in master record 1 after a version int. Construction either
 * creates all trees and writes that record, or reads the record and then opens the trees. restart
 * drops the cached counts.
 */
package com.midaza.rt.backend.navajo.backend;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.index.BTEntryLeaf;
import com.midaza.rt.backend.navajo.index.BTKey;
import com.midaza.rt.backend.navajo.index.BTKeyInt;
import com.midaza.rt.backend.navajo.index.BTKeyIntX2;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.backend.navajo.index.TreeIndexService;
import com.midaza.rt.util.container.MapOfIntToObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class BufferService {

    static final boolean PACKAGE_DEBUG = false;
    static final boolean DEBUG = false;
    public static final String INDEX_SYSTEM = "_pt_systemIndex";

    private transient RecordManager recordMgr;
    private TreeIndexService indexService;
    private BTree sysTree;
    private IterData tmpIter;
    /**
     * Shared lookup probe reused by getRecordId and getBufferType. Both set its value and then
     * search with tmpIter, and both are synchronized so the set and the lookup cannot interleave.
     */
    private final BTKeyInt tmpLookupKey;
    private final BTEntryLeaf tmpLookupLeaf;
    //
    // last allocated buffer id
    //
    private int highestBufferId;
    //
    // first available buffer id
    //
    private static final int INITIAL_HIGHEST_BUFFER_ID = 1000;

    //
    // type indexes
    //
    static final boolean ENABLE_TYPE_INDEXES = true;
    static final String INDEX_TYPE2BUFFER = "_pt_type2bufferIndex";
    static final String INDEX_TYPE2NUM = "_pt_type2NumIndex";
    //
    // index of id's of all buffers of a certain type
    //
    private BTree type2Buffer;
    //
    // number of buffers for a certain type, used for statistics
    // actual counts should always be derived from the type2buffer index
    //
    private BTree type2Num;
    //
    // hash used to compute buffer counters not known
    // to the type2Num index.
    //
    private final MapOfIntToObject bufferCounters = new MapOfIntToObject();
    //
    // approximate target size of the system index
    //
    private static final int TARGET_SIZE = 512;
    //
    // version number written to the master record
    //
    public static final int VERSION_ID = 0;

    /**
     * The probe key and leaf must exist before init, which creates tmpIter and reads the system
     * tree.
     */
    public BufferService(long txnId, TreeIndexService indexService, RecordManager recordMgr, boolean create)
                                        throws NavajoException, NavajoFatalErrorException {
        this.indexService = indexService;
        this.recordMgr = recordMgr;
        this.tmpLookupKey = new BTKeyInt(0);
        this.tmpLookupLeaf = new BTEntryLeaf(tmpLookupKey, null);
        init(txnId, create);
    }
    //
    // buffer id to record id association
    // transaction must be in write mode
    //
    private synchronized void addRecordId(long txnId, int id, int recordId, int type)
                throws NavajoException, NavajoFatalErrorException {
        // getRecordId reads the record id back as the key's main value, and getBufferType reads
        // the type as its additional value.
        BTEntryLeaf entry = new BTEntryLeaf(new BTKeyInt(id), new BTKeyIntX2(recordId, type));
        sysTree.insert(entry);
        addTypeEntry(txnId, id, type);
    }

    /**
     * The count changes only in memory; flushTypeIndexes persists it.
     */
    void addTypeEntry(long txnId, int id, int type)
              throws NavajoException, NavajoFatalErrorException {
        BTKeyInt typeKey = new BTKeyInt(type);
        BTKeyInt bufferKey = new BTKeyInt(id);
        BTEntryLeaf entry = new BTEntryLeaf(typeKey, bufferKey);
        getType2Buffer().insert(entry);
        BufferCounter counters = getBufferCounter(txnId, type);
        counters.inc();
    }

    /**
     * Sizes tree nodes to about TARGET_SIZE bytes. With 256-byte blocks, numBlocks = 1 + 511/256 =
     * 2 and targetSize = 512 - 16 - 16 - 16 = 464, so 12-byte compact entries give 38. With
     * 4096-byte blocks, one block gives 4056/12 = 338. Non-compact entries cost one extra byte
     * each, and the result never drops below 0.
     */
    private int calcMaxEntries(int entrySize, boolean compact) {
        int blockSize = recordMgr.getBlockSize();
        int numBlocks = 1 + ((TARGET_SIZE - 1) / blockSize);
        // space left after block headers and record/node overhead
        int targetSize = (blockSize * numBlocks) - (numBlocks * Block.HEADER_SIZE) - 16;
        targetSize -= 16;
        return Math.max(0, targetSize / (entrySize + (compact ? 0 : 1)));
    }

    /**
     * Later calls that reach recordMgr find it null.
     */
    public synchronized void close() {
        recordMgr = null;
    }

    /**
     * Only ids already handed out (at most highestBufferId) are accepted; otherwise null is
     * returned. Record id 0 with exclusive access makes Buffer create a new record, whose first
     * block id is then mapped to the buffer id.
     */
    public synchronized Buffer createBuffer(long txnId, int id, int type)
                                throws NavajoException, NavajoFatalErrorException {
        Buffer buffer = null;
        if (id <= highestBufferId) {
            buffer = new Buffer(txnId, recordMgr, id, 0, true);
            addRecordId(txnId, buffer.getBufferId(), buffer.getBlockId(), type);
         }
         return buffer;
    }

    /**
     * Only the in-memory counter rises; the new highest id is saved when writeMasterRecord runs.
     */
    public synchronized int createBufferId(long txnId) {
        return ++highestBufferId;
    }

    /**
     * Iterates the type index, not the system tree.
     */
    public IterData createBufferIter() {
        return type2Buffer.createIter();
    }

    public synchronized Buffer createNewBuffer(long txnId, int type)
                                throws NavajoException, NavajoFatalErrorException {
        // The id is raised before createBuffer checks it, so it always passes, e.g. highest 1000
        // yields buffer 1001.
        return createBuffer(txnId, ++highestBufferId, type);
    }
    //
    // transaction should be in write mode
    //
    void createTypeIndexes(long txnId) throws NavajoException {
        //
        // lookup all buffers of a certain type
        //
        type2Buffer =
                indexService.createTree(
                    txnId,
                    INDEX_TYPE2BUFFER,
                    new int[] {7},
                    7,
                    0,
                    calcMaxEntries(8, false),
                    calcMaxEntries(4, true));
        //
        // find buffer type in buffercounters
        // key: bufferType:int
        // entry: bufferCount:int
        //
        type2Num =
                indexService.createTree(
                    txnId,
                    INDEX_TYPE2NUM,
                    new int[] {7},
                    7,
                    2,
                    calcMaxEntries(8, true),
                    0);
    }
    //
    // simplify lookup and add restraints on buffer types
    //
    public boolean findBufferType(long txnId, IterData iter, int bufferType, boolean exclude)
                                throws NavajoException, NavajoFatalErrorException {
        // key of search tree is the bufferType.  It cannot be the bufferId, though,
        // because the user data of the system tree is the buffer type
        // but the key is the bufferId.
        BTKeyInt key = new BTKeyInt(bufferType);
        // if exclude, all buffers of this type must be skipped, otherwise
        // the search scope is limited to the one buffer....
        BTKeyInt bufferId = exclude ? BTKeyInt.MAX_KEY_INT : null;

        // With exclude, the key carries the largest possible buffer id, and the found flag is
        // recomputed below.
        BTEntryLeaf entryLeaf = new BTEntryLeaf(key, bufferId);
        boolean bufferFound = type2Buffer.lookup(txnId, iter, entryLeaf);
        // With exclude, the result is whether the iterator ends on a key equal to bufferType, not
        // the lookup's own return value.
        if (exclude) {
            BTKeyInt tmpBufferId = (BTKeyInt) iter.getKey();
            bufferFound = ((tmpBufferId != null) && tmpBufferId.getValue() == bufferType);
        }
        return bufferFound;
    }

    /**
     * Counts are written before the master record, and both go into the same transaction.
     */
    public final void flush(long txnId) throws NavajoException {
        flushTypeIndexes(txnId);
        writeMasterRecord(txnId, false);
    }

    /**
     * oldNum of -1 means type2Num had no entry when the counter was loaded, so there is nothing to
     * delete. Example: a new type loads as (0, -1); two inc calls make it 2; the flush inserts 2
     * and setClean sets oldNum to 2; the next change then deletes before inserting.
     */
    void flushTypeIndexes(long txnId) throws NavajoException {
        for (Iterator iterator = bufferCounters.iterator(); iterator.hasNext();) {
            BufferCounter counter = (BufferCounter) iterator.next();
            if (counter.isDirty()) {
                BTKeyInt typeKey = new BTKeyInt(counter.getType());
                if (counter.getOldNum() >= 0) {
                    getType2Num().delete(new BTEntryLeaf(typeKey, null));
                }
                getType2Num().insert(new BTEntryLeaf(typeKey, new BTKeyInt(counter.getNum())));
                counter.setClean();
            }
        }
    }

    /**
     * Returns null when the system tree has no record for bufferId.
     */
    public synchronized Buffer getBuffer(long txnId, int bufferId, boolean exclusive)
                    throws NavajoException, NavajoFatalErrorException {
        int recordId = getRecordId(txnId, bufferId);
        Buffer buffer = null;
        if (recordId != 0) {
            buffer = new Buffer(txnId, recordMgr, bufferId, recordId, exclusive);
        }
        return buffer;
    }
    //
    // number of buffers with a certain type.
    // if the count is not yet available, look it up lazily
    // and remember the result
    //
    private BufferCounter getBufferCounter(long txnId, int bufferType)
                                throws NavajoException, NavajoFatalErrorException {
        // Checks without the lock first, then again under it, so two threads cannot install
        // different counters for one type. A type absent from type2Num starts at 0 with oldNum -1.
        BufferCounter counter = (BufferCounter) bufferCounters.get(bufferType);
        if (counter == null) {
            synchronized(this) {
                counter = (BufferCounter) bufferCounters.get(bufferType);
                if (counter == null) {
                    int oldV = -1;
                    int v = 0;
                    IterData iter = type2Buffer.createIter();
                    if (type2Num.lookup(txnId, iter, new BTKeyInt(bufferType))) {
                        v = ((BTKeyInt) iter.getUserData()).getValue();
                        oldV = v;
                    }
                    counter = new BufferCounter(bufferType, v, oldV);
                    bufferCounters.put(bufferType, counter);
                }
            }
        }
        return counter;
    }

    public BufferService getBufferService() {
        return this;
    }

    /**
     * Returns 0 when the buffer id is not in the system tree.
     */
    public synchronized int getBufferType(long txnId, int bufferId) throws NavajoException, NavajoFatalErrorException {
        tmpLookupKey.setValue(bufferId);
        int retVal = 0;
        if (sysTree.lookup(txnId, tmpIter, tmpLookupLeaf)) {
            retVal = ((BTKeyIntX2) tmpIter.getUserData()).getAdditionalValue();
        }
        return retVal;
    }
    //
    // return the buffer types presently persistent in the database
    // if containing the "special" buffers is false only get
    // buffer types used for "user" buffers
    //
    public int[] getBufferTypes(long txnId, boolean includeSpecialTypes) throws NavajoFatalErrorException {
        ArrayList bufferTypes = new ArrayList();
        try {
            // The index is reopened by name rather than through the type2Buffer field.
            BTree typeIndex = indexService.openTree(txnId, INDEX_TYPE2BUFFER);
            IterData iter = typeIndex.createIter();
            while (typeIndex.next(txnId, iter, 1)) {
                BTKeyInt tmpBufferType = (BTKeyInt) iter.getKey();
                int bufferType = tmpBufferType.getValue();
                if (!includeSpecialTypes) {
                    // Types up to 1000 count as special and are left out unless
                    // includeSpecialTypes is set.
                    if (bufferType > 1000) {
                        bufferTypes.add(tmpBufferType);
                    }
                } else {
                    bufferTypes.add(tmpBufferType);
                }
            }
        } catch (NavajoException e) {
            //
            // should not happen...
            //
            throw new RuntimeException("unable to determine buffer types");
        }
        int[] returnValue = new int[bufferTypes.size()];

        // Copies each key value into the same position, keeping the index order.
        for (int i = returnValue.length - 1; i >= 0; i--) {
            BTKeyInt keyInt = (BTKeyInt) bufferTypes.get(i);
            returnValue[i] = keyInt.getValue();
        }
        return returnValue;
    }

    public int getHighestBufferId() {
        return highestBufferId;
    }

    //
    // total number of entries in the system index
    //
    public synchronized int getNumberOfBuffers() {
        // One system-tree entry per buffer, so this counts all buffers of every type.
        return sysTree.getNumEntries();
    }

    /**
     * Comes from the cache, so it includes changes not yet flushed.
     */
    public int getNumberOfBuffers(long txnId, int bufferType) throws NavajoException, NavajoFatalErrorException {
        BufferCounter counts = getBufferCounter(txnId, bufferType);
        return counts.getNum();
    }
    //
    // transaction must be in read mode so that we have access to the system tree
    //
    private synchronized int getRecordId(long txnId, int id) throws NavajoException, NavajoFatalErrorException {
        // A result of 0 means not mapped, which getBuffer and removeBuffer rely on.
        tmpLookupKey.setValue(id);
        int retVal = 0;
        if (sysTree.lookup(txnId, tmpIter, tmpLookupLeaf)) {
            retVal = ((BTKeyIntX2) tmpIter.getUserData()).getValue();
        }
        return retVal;
    }

    public RecordManager getRecordManager() {
        return recordMgr;
    }

    BTree getType2Buffer() {
        return type2Buffer;
    }

    BTree getType2Num() {
        return type2Num;
    }
    //
    // transaction must be in write mode
    //
    private synchronized void init(long txnId, boolean create) throws NavajoException, NavajoFatalErrorException {
        // Creation builds the system tree, then the type indexes, and writes the master record
        // with the starting id. Opening reads the master record first, so highestBufferId is set
        // before the system tree's last key can raise it.
        if (create) {
            sysTree = indexService.createTree(
                    txnId,
                    INDEX_SYSTEM,
                    new int[] {7},
                    77,
                    2,
                    calcMaxEntries(12, true),
                    0);
            createTypeIndexes(txnId);
            highestBufferId = INITIAL_HIGHEST_BUFFER_ID;
            writeMasterRecord(txnId, true);
        } else {
            readMasterRecord(txnId);
            sysTree = indexService.openTree(txnId, INDEX_SYSTEM);
            if (sysTree == null) {
                throw new NavajoException("cannot open system index");
            }
            openTypeIndexes(txnId);
        }
        // Every later lookup through tmpLookupLeaf uses this iterator.
        tmpIter = sysTree.createIter();
        // If the system index has entries, its last key raises the value read from the master
        // record when it is larger.
        if (sysTree.last(txnId, tmpIter)) {
            BTKey tmpKey = tmpIter.getKey();
            if (tmpKey != null) {
                highestBufferId = Math.max(highestBufferId, ((BTKeyInt) tmpKey).getValue());
            }
        }
    }
    //
    // open the existing type indexes
    //
    void openTypeIndexes(long txnId) throws NavajoException {
        // A missing tree means the store was not created by this service, so opening fails.
        type2Buffer = indexService.openTree(txnId, INDEX_TYPE2BUFFER);
        type2Num = indexService.openTree(txnId, INDEX_TYPE2NUM);
        if (type2Num == null || type2Buffer == null) {
            throw new NavajoException("cannot open type indexes");
        }
    }

    /**
     * Master record 1 is read without exclusive access. It must start with VERSION_ID, followed by
     * highestBufferId; the stream is closed in every case.
     */
    private void readMasterRecord(long txnId) throws NavajoException, NavajoFatalErrorException {
        Record record = recordMgr.getMasterRecord(txnId, 1, false);
        DataInputStream dataInput = null;
        try {
            dataInput = record.getDataInput(txnId);
            int id = dataInput.readInt();
            if (id != VERSION_ID) {
                throw new NavajoException("Unrecognized master record!");
            }
            highestBufferId = dataInput.readInt();
        } catch (IOException e) {
            throw NavajoException.from(e);
        } finally {
            try {
                if (dataInput != null) {
                    dataInput.close();
                }
            } catch (IOException ignore) { }
        }
    }
    //
    // removes the buffer's record and its index entries
    // transaction must be in write mode
    //
    public synchronized void removeBuffer(long txnId, int id, int type)
                            throws NavajoException, NavajoFatalErrorException {
        // Nothing happens for an unmapped id. The type comes from the caller, not the system tree,
        // so it must be the type the buffer was added with for the (type, id) entry and the
        // counter to match.
        int recordId = getRecordId(txnId, id);
        if (recordId != 0) {
            getRecordManager().removeRecord(txnId, recordId);
            removeRecordId(txnId, id, type);
        }
    }

    private synchronized void removeRecordId(long txnId, int id, int type)
                            throws NavajoException, NavajoFatalErrorException {
        // The system entry is deleted by buffer id alone.
        BTEntryLeaf entryLeaf = new BTEntryLeaf(new BTKeyInt(id), null);
        sysTree.delete(entryLeaf);
        removeTypeEntry(txnId, id, type);
    }

    void removeTypeEntry(long txnId, int id, int type) throws NavajoException, NavajoFatalErrorException {
        BTKeyInt typeKey = new BTKeyInt(type);
        BTKeyInt bufferKey = new BTKeyInt(id);
        BTEntryLeaf entry = new BTEntryLeaf(typeKey, bufferKey);
        getType2Buffer().delete(entry);
        BufferCounter counters = getBufferCounter(txnId, type);
        counters.dec();
    }

    /**
     * Cached counts are dropped so they reload from type2Num; counter changes not yet flushed are
     * lost.
     */
    public final void restart(long txnId, boolean masterRecordRead) throws NavajoException, NavajoFatalErrorException {
        if (masterRecordRead) {
            readMasterRecord(txnId);
        }
        restartTypeIndexes(txnId);
    }

    void restartTypeIndexes(long txnId) {
        bufferCounters.clear();
    }

    /**
     * create makes master record 1, otherwise it is opened exclusively; both paths write the same
     * two ints, version then highestBufferId.
     */
    public void writeMasterRecord(long txnId, boolean create) throws NavajoException {
        Record userRecord;
        if (create) {
            userRecord = recordMgr.createMasterRecord(txnId, 1);
        } else {
            userRecord = recordMgr.getMasterRecord(txnId, 1, true);
        }
        try {
            DataOutputStream dataOutput = userRecord.getDataOutput(txnId, 0);
            dataOutput.writeInt(VERSION_ID);
            dataOutput.writeInt(highestBufferId);
            dataOutput.close();
        } catch (IOException e) {
            throw NavajoException.from(e);
        }
    }
    //
    // counter for number of buffers of certain buffer type
    //
    private static class BufferCounter {
        private final int type;
        /**
         * The count last stored in type2Num, or -1 when there was none; flushTypeIndexes uses it
         * to decide whether to delete first.
         */
        private int oldNum;
        private int num;
        private boolean dirty;

        BufferCounter(int type, int num, int oldNum) {
            this.type = type;
            this.num = num;
            this.oldNum = oldNum;
        }

        void dec() {
            num--;
            dirty = true;
        }

        int getNum() {
            return num;
        }

        int getOldNum() {
            return oldNum;
        }

        int getType() {
            return type;
        }

        void inc() {
            num++;
            dirty = true;
        }

        boolean isDirty() {
            return dirty;
        }

        /**
         * After a flush the stored count equals num, so the next flush replaces it.
         */
        void setClean() {
            oldNum = num;
            dirty = false;
        }

    };
}
