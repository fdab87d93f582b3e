package com.midaza.rt.backend.navajo.backend;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.fsp.FreeSpaceManagementHint;
import com.midaza.rt.backend.navajo.fsp.FreeSpaceManager;
import com.midaza.rt.backend.navajo.storage.NavajoStorage;
import com.midaza.rt.backend.navajo.storage.Slice;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The RecordManager deals with top-level access to the Backend on a per
 * stream basis.
 */
public class RecordManager {
  static final boolean DEBUG = false;

  //--- block types
  public static final int INTERMEDIATE = 0;
  /**
   * A first block of this type marks a deleted record. Reading it through getRecord() or
   * getDataInput() throws.
   */
  public static final int FREE_SPACE   = 1;

  //--- Record Manager specifics (rootblock handling)
  static final int RB_MAGIC   = 0x0ffd0ffd;
  public static final int RB_VERSION     = 10;
  public static final int MIN_RB_VERSION = 10;

  /**
   * Id 0 is also the chain terminator, and getBlock() maps it to null. The rootblock is therefore
   * read only through its slice, never as a Block.
   */
  static final int ROOTBLOCK_ID = 0;

  //--- offsets of data residing in the rootblock
  static final short OFFSET_RB_MAGIC                  = 0;
  /**
   * Rootblock layout: magic at 0, version at 4, checksum type at 8, master count at 12, master
   * record ids from 16, 4 bytes each.
   */
  static final short OFFSET_RB_VERSION                = OFFSET_RB_MAGIC + 4;
  static final short OFFSET_RB_CHECKSUM_TYPE          = OFFSET_RB_VERSION + 4;
  static final short OFFSET_RB_NUMBER_OF_MASTERRECORDS = OFFSET_RB_CHECKSUM_TYPE + 4;
  static final short OFFSET_RB_START_MASTERRECORDIDS  = OFFSET_RB_NUMBER_OF_MASTERRECORDS + 4;

  //--- all data fields
  private final transient NavajoStorage storage;
  /**
   * Starts true so that the first flush(xid) writes the rootblock.
   */
  protected transient boolean           dirty              = true;
  private final int                     blockSize;
  private int                           checksumType       = 1;
  private int                           rbVersion          = RB_VERSION;

  /**
   * This is the default for a new database. readRootblock() replaces it with the count stored on
   * disk.
   */
  private int   numberOfMasterRecords = 5;
  private int[] masterRecords;

  public static final int MASTER_ID_INDEX           = 0;
  public static final int MASTER_ID_BUFFER_SERVICE  = 1;
  public static final int MASTER_ID_FREESPACE_SERVICE = 2;

  private FreeSpaceManager fsm = null;

  // when set, checksum errors are only reported instead of raised
  private static final boolean disableChecksumErrors = Boolean.getBoolean("poet.navajo.disableChecksumErrors");

  /**
   * Creates an instance of RecordManager
   * @param xid long
   * @param theStorage NavajoStorage
   * @param isNew boolean
   * @param blockSize int
   * @param theContext Context 
   * @throws NavajoException
   */
  public RecordManager(long xid, NavajoStorage theStorage,
      boolean isNew, int blockSize, Context theContext)
      throws NavajoException {

    try {
      // For an existing database this value is overwritten by the checksum type stored in the
      // rootblock.
      checksumType = theContext.getInteger(null, "checksumType", 1);
    } catch (ContextException excp) {
      checksumType = 1;
    }

    this.blockSize = blockSize;

    final boolean restart = !isNew;
    storage = theStorage;

    masterRecords = new int[numberOfMasterRecords];
    // -1 marks an unset master slot. getMasterRecord() returns null for it.
    for (int i = numberOfMasterRecords - 1; i >= 0; i--) {
      masterRecords[i] = -1;
    }

    // Neither branch touches the free space manager, which is only attached later through
    // setFreeSpaceManager().
    if (restart) {
      //--- load rootblock
      readRootblock(xid);
    } else {
      //--- save rootblock
      writeRootblock(xid);
    }
  }

  /**
   * Make storage slice and load it.
   * @param xid long
   * @param id int
   * @param writable boolean
   * @param makepageLatestVersion boolean
   * @return Block
   * @throws NavajoException
   */
  private final Block _makeBlock(long xid, int id, boolean writable, boolean makepageLatestVersion)
      throws NavajoException {
    final long slicebegin = sliceAddress(id);
    return Block.create(this, storage.getSlice(slicebegin, blockSize, writable, xid), makepageLatestVersion);
  }

  /**
   * Removes a Record from disk.
   * @param xid                 Current transactionId.
   * @param rec                 Current Record to remove.
   * @throws NavajoException
   */
  private final void _removeRecord(long xid, Record rec) throws NavajoException {
    // The chain ends are read before the record is marked free. The header is flushed as
    // FREE_SPACE before the blocks go back to the free space manager.
    int lb = rec.getLastBlockId();
    int fb = rec.first().getBlockId();
    int nb = rec.getNumberOfBlocks();

    rec.setType(FREE_SPACE);
    rec.flush();
    fsm.freeBlockList(fb, lb, nb, xid);
  }

  /**
   * Given a current offset for disk access, calculates the appropriate
   * block id.
   * @param lastId long
   * @return int
   */
  final int blockId(long lastId) {
    // This inverts sliceAddress(), including its +1 shift. With 4096-byte blocks, offsets 8192 to
    // 12287 all map to id 1.
    final int ans = (int) ((lastId / blockSize) - 1);
    return ans;
  }

  /**
   * Iterates over all blocks after the rootblock.
   * @param xid Current transactionId.
   * @param access2Modify Access mode: true=read/write, false=read-only.
   * @return Iterator over the blocks
   */
  public final Iterator blocks(final long xid, final boolean access2Modify) {
    return new Iterator() {
      // Iteration starts at 1 to skip the rootblock. The free space manager decides the step
      // between ids and the upper bound.
      int blockId = 1; // skip rootblock

      public boolean hasNext() {
        return (blockId <= getNumberOfBlocks());
      }

      public Object next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }

        try {
          Object ans = getBlock(xid, blockId, access2Modify);
          blockId = incrementBlockId(blockId);

          return ans;
        } catch (NavajoException ne) {
          // Iterator.next() cannot throw checked exceptions, so the NavajoException is rethrown
          // unchecked, keeping only its text.
          throw new RuntimeException(ne.toString());
        }
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Closes the RecordManager; does nothing.
   */
  public final void close() {
  }

  /**
   * Allocates a new Block for the databases stream, updating all caches.
   * @param xid Current transactionId.
   * @param hints hints to the free space manager.
   * @return The new Block.
   * @throws NavajoException
   */
  public final Block createBlock(long xid, FreeSpaceManagementHint[] hints) throws NavajoException {
    // Requires setFreeSpaceManager() to have been called first.
    return fsm.getBlock(xid, hints);
  }

  /**
   * Used to create special data structures in the Database.  Returns a new
   * Record, attached it to the specified master ID.   Use with care only, it
   * is your responsibility to free the record and thereby avoid sterile
   * blocks.
   *
   * @param xid Current transactionId.
   * @param mid Master ID (index into list of Record ids maintained by the RecordManager.
   * @return A Record with the correct data.
   * @throws NavajoException
   */
  public final synchronized Record createMasterRecord(long xid, int mid)
      throws NavajoException {
    Record rec = createRecord(xid);
    // Registering the id marks the manager dirty. The rootblock records it only on the next
    // flush(xid).
    setMasterRecordId(mid, rec.getRecordId());
    return rec;
  }

  /**
   * Creates a brand new Record.
   * @param xid Current transactionId.
   * @return The new Record.
   * @throws NavajoException
   */
  public final synchronized Record createRecord(long xid) throws NavajoException {
    Record rec = new Record(this, xid);
    return rec;
  }

  /**
   * Creates a new Record and returns its associated Record id.
   * @param xid Current transactionId.
   * @return The new record id.
   * @throws NavajoException
   */
  public final synchronized int createRecordId(long xid) throws NavajoException {
    try {
      Record rec = new Record(this, xid);
      int rid = rec.getRecordId();
      // Opening an output stream resets the new record to an empty single-block record before its
      // id is handed out.
      OutputStream out = rec.getOutputStream(xid, 0);
      out.close();
      return rid;
    } catch (IOException ie) {
      throw NavajoException.from(ie);
    }
  }

  /**
   * Writes the rootblock if it has changed.
   * @param xid    Current transactionId.
   * @throws NavajoException
   */
  public final synchronized void flush(long xid) throws NavajoException {
    if (dirty) {
      //--- write rootblock
      writeRootblock(xid);
      dirty = false;
    }
  }

  /**
   * Gets the Block with the given id.
   * @param xid       Current transactionId.
   * @param id        Block id
   * @param writable  true if block should be locked for write
   * @return Returns a Block instance, or null if id is 0.
   * @throws NavajoException
   */
  public final Block getBlock(long xid, int id, boolean writable) throws NavajoException {
    final Block blk;
    // Id 0 is the chain terminator and the rootblock, so it yields null and no block is fetched.
    if (id == 0) {
      blk = null;
    } else {
      blk = _makeBlock(xid, id, writable, false);
    }
    return blk;
  }

  /**
   * Gets the blockHeaderSize attribute of the RecordManager object
   * @return The blockHeaderSize value
   */
  public final short getBlockHeaderSize() {
    // Fixed per-block overhead, so getUsableBlockSize() is blockSize - 8.
    return 8;
  }

  /**
   * Gets the blockSize attribute of the RecordManager object
   * @return The blockSize value
   */
  public final int getBlockSize() {
    return blockSize;
  }

  /**
   * Gets the first free Block id.
   * @param xid Current transactionId.
   * @return The first free Block id.
   * @throws NavajoException
   */
  public final int getFirstFreeBlockId(long xid) throws NavajoException {
    final int blockId = fsm.getFirstFreeBlockId(xid);
    return blockId;
  }

  /**
   * Gets a reference to the current free-space manager.
   * @return the free space manager for this recordmanager.
   */
  public FreeSpaceManager getFreeSpaceManager() {
    return fsm;
  }

  /**
   * Gets a master Record.
   * @param xid Current transactionId.
   * @param mid The given masterRecord id.
   * @param access2Modify Access mode: true=w/r, false=r.
   * @return The indicated master Record, or null if none is set.
   * @throws NavajoException
   */
  public final synchronized Record getMasterRecord(long xid, int mid, boolean access2Modify) throws NavajoException {
    int rid = getMasterRecordId(mid);
    if (rid == -1) {
      return null;
    }

    return getRecord(xid, rid, access2Modify);
  }

  /**
   * Gets the Record id of the given id.
   * @param mid The given master record's id.
   * @return The Record id of the given id.
   */
  public final int getMasterRecordId(int mid) {
    // mid must lie in 0 to getNumberOfMasterRecords()-1. Any other value throws
    // ArrayIndexOutOfBoundsException.
    return masterRecords[mid];
  }

  /**
   * Gets total number of blocks.
   * @return The total number of allocated blocks.
   */
  public final int getNumberOfBlocks() {
    return fsm.getNumberOfBlocks();
  }

  /**
   * Gets total number of free blocks.
   * @return The number of free blocks.
   */
  public final int getNumberOfFreeBlocks() {
    return fsm.getNumberOfFreeBlocks();
  }

  /**
   * Gets the number of defined master Records.
   * @return Number of defined master Record ids.
   */
  public final int getNumberOfMasterRecords() {
    return numberOfMasterRecords;
  }

  /**
   * Determine the pageID for a block.
   * @param block Block
   * @return int pageID for block.
   */
  public int getPageID(Block block) {
    final long sa = sliceAddress(block.getBlockId());
    return storage.mapSliceToPage(sa);
  }

  /**
   * Gets the pageSize from the storage.
   * @return The pageSize value
   */
  public final int getPageSize() {
    return storage.getPageSize();
  }

  /**
   * Gets a single Record with the specified data members.
   * @param xid Current transactionId.
   * @param rid              Record id.
   * @param access2Modify    Access mode: true=w/r, false=r.
   * @return                 The specified Record.
   * @throws NavajoException
   */
  public final synchronized Record getRecord(long xid, int rid, boolean access2Modify) throws NavajoException {
    Block blk = getBlock(xid, rid, access2Modify);
    if (blk.getType() == FREE_SPACE) {
      //--- attempt to read deleted object
      throw new NavajoException("Trying to read a deleted object.  RecordId="+ rid +" marked as free space.");
    } else {
      return new Record(blk, false);
    }
  }

  /**
   * Gets the Storage attribute of the RecordManager object
   * @return The Storage value
   */
  public final NavajoStorage getStorage() {
    return storage;
  }

  /**
   * Gets the usable Block size, i.e. effective size for
   * data. Overhead (e.g. header) is subtracted.
   * @return The useable Block size.
   */
  public final int getUsableBlockSize() {
    // With 4096-byte blocks this is 4088. Record.extend() adds this amount for each filled block.
    return blockSize - this.getBlockHeaderSize();
  }

  /**
   * Creates a fresh checksum object.
   * @return A new checksum object.
   */
  public final Checksum giveChecksumObject() {
    return Checksum.getInstance(checksumType);
  }

  /**
   * Gets the block id following the given one.
   * @param id int
   * @return int
   */
  public int incrementBlockId(int id) {
    return fsm.incrementBlockId(id);
  }

  /**
   * Same as getBlock, except that you can specify whether or not the running
   * transaction should see only the committed version, or all versions...
   * @param xid Current transactionId.
   * @param id int
   * @param writable boolean
   * @param makepageLatestVersion boolean
   * @return Block
   * @throws NavajoException
   */
  public Block makeBlock(long xid, int id, boolean writable, boolean makepageLatestVersion)
      throws NavajoException {
    return _makeBlock(xid, id,  writable, makepageLatestVersion);
  }

  /**
   * Maps a global block number to its number relative to its page.
   * @param blkNbr int
   * @param pageNbr int
   * @return int
   */
  public int mapGlobal2Relative(int blkNbr, int pageNbr) {
    // repb is the number of blocks per page. The +1 matches the one-block shift in sliceAddress().
    // With 8192-byte pages and 4096-byte blocks, block 2 maps to (2+1)%2 = 1.
    final int repb = storage.getPageSize() / getBlockSize();
    return (blkNbr + 1) % repb;
  }

  /**
   * Maps a page relative block number to its global number.
   * @param blkNbr int
   * @param pageNbr int
   * @return int
   */
  public int mapRelative2Global(int blkNbr, int pageNbr) {
    // This is the inverse of mapGlobal2Relative. With 8192-byte pages and 4096-byte blocks, page 2
    // relative 1 gives 1*2+1-1 = 2.
    return ((pageNbr - 1) * (storage.getPageSize() / getBlockSize()) + blkNbr - 1);
  }

  /**
   * Rolls back the transaction and reports a checksum error.
   * @param xid Current transactionId.
   * @param id int
   * @param type int
   * @param addinfo String
   * @throws NavajoException
   * @throws NavajoFatalErrorException
   */
  public final void propagateChecksumError(long xid, int id, int type, String addinfo)
      throws NavajoException, NavajoFatalErrorException {


    try {
      // The rollback comes first, and its own failure is ignored so that the checksum error is
      // what gets reported.
      storage.rollback(xid);
    } catch (Exception re2) {
    }

    String errdescr =   "checksum error occured while reading record "+ id +" of type "+ type;
    if (addinfo != null) {
      errdescr +=   " (" + addinfo + ")";
    }

    // By default the storage is made write-protected and a fatal error is thrown. With
    // poet.navajo.disableChecksumErrors set, the error is only printed and this method returns
    // normally.
    if (!disableChecksumErrors) {
      try {
        storage.setWriteProtected(true);
      } catch (Throwable re2) {
      }

      NavajoFatalErrorException nfe = new NavajoFatalErrorException(errdescr);
      nfe.setProperty("recordId", new Integer(id).toString());
      nfe.setProperty("recordType", new Integer(type).toString());
      if (addinfo != null) {
        nfe.setProperty("recordArgument", addinfo);
      }
      throw nfe;
    } else {
      System.err.println("!!! "+ errdescr);
    }
  }

  /**
   * Loads the rootblock and initializes internal data.
   * @param xid Current transactionId.
   * @throws NavajoException
   */
  private final void readRootblock(long xid) throws NavajoException {
    Slice slice = null;
    try {
      slice = storage.getSlice(sliceAddress(ROOTBLOCK_ID), blockSize, false, xid);

      // The magic value comes first, so a file without a rootblock is rejected before any other
      // field is trusted.
      if (slice.readInt(OFFSET_RB_MAGIC) != RB_MAGIC) {
        throw new NavajoException("file does not contain a valid rootblock");
      }
      rbVersion = slice.readInt(OFFSET_RB_VERSION);
      // Only versions from MIN_RB_VERSION to RB_VERSION are accepted, which is currently just 10.
      if (rbVersion > RB_VERSION || rbVersion < MIN_RB_VERSION) {
        throw new NavajoException("database of incompatible version");
      }
      checksumType = slice.readInt(OFFSET_RB_CHECKSUM_TYPE);
      final int mermsz =  slice.readInt(OFFSET_RB_NUMBER_OF_MASTERRECORDS);
      // The array is reallocated only when the stored count differs. Otherwise the existing array
      // is filled again.
      if (mermsz != numberOfMasterRecords) {
        numberOfMasterRecords = mermsz;
        masterRecords = new int[mermsz];
      }

      // Ids are stored in reverse: index n-1 sits at offset 16 and index 0 at 16+4*(n-1). With
      // n=5, index 0 is at 32. writeRootblock() must use the same order.
      for (int i = numberOfMasterRecords - 1,
           offset = OFFSET_RB_START_MASTERRECORDIDS
               ; i >= 0
               ; offset += 4, i--) {
        masterRecords[i] = slice.readInt(offset);
      }

    } finally {
      if (slice != null) {
        // The slice is released even when validation throws.
        storage.ungetSlice(slice);
      }
    }
  }

  /**
   * Removes a range of blocks from the database. (admin)
   * @param xid Current transactionId.
   * @param startBlockId int
   * @param noOfBlocks int
   * @param lastBlockId int
   * @throws NavajoException
   */
  protected final void removeBlocks(long xid, int startBlockId, int noOfBlocks, int lastBlockId)
      throws NavajoException {
    fsm.freeBlockList(startBlockId, lastBlockId, noOfBlocks, xid);
  }

  /**
   * Removes a single Record from disk. (admin)
   * @param xid Current transactionId.
   * @param rid              Record id of Record to delete.
   * @throws NavajoException
   */
  public final synchronized void removeRecord(long xid, int rid) throws NavajoException {
    Block blk = getBlock(xid, rid, true);
    Record rec = new Record(blk, false);

    _removeRecord(xid, rec);
  }

  /**
   * Restart recovery handler.
   * @param xid Current transactionId.
   * @throws NavajoException
   */
  public final void restart(long xid) throws NavajoException {
    // re-read the master records
    readRootblock(xid);
    // The in-memory state was just read from disk, so there is nothing to write back.
    dirty = false;
  }

  /**
   * Set a FSM for this recordManager.
   * @param fsm FreeSpaceManager
   */
  public void setFreeSpaceManager(FreeSpaceManager fsm) {
    this.fsm = fsm;
  }

  /**
   * Associates a Record id with a master Record id. Clients can use this
   * facility to establish up to getNumberOfMasterRecords() unique
   * references with corresponding RecordIds.
   * @param mid        The given master Record's id.
   * @param rid        The Record id that this id is to be associated with.
   * @return           The previous Record id associated with mid.
   */
  protected final int setMasterRecordId(int mid, int rid) {
    // The change is kept in memory only until flush(xid) writes the rootblock.
    dirty = true;

    int retw = masterRecords[mid];
    masterRecords[mid] = rid;

    return retw;
  }

  /**
   * Determine the slice position for a block.
   * @param id int
   * @return long
   */
  private final long sliceAddress(int id) {
    // computed in long arithmetics
    long slicebegin = (id + 1L) * blockSize;
    // Block ids are shifted by one block, so the rootblock (id 0) starts at byte blockSize and the
    // file's first blockSize bytes are not used by blocks. With 4096-byte blocks, id 2 begins at
    // 12288.
    return slicebegin;
  }

  /**
   * Returns the default string representation.
   * @return The string representation
   */
  public final String toString() {
    return super.toString();
  }

  /**
   * Saves the internal data to the rootblock.
   * @param xid Current transactionId.
   * @throws NavajoException
   */
  private final void writeRootblock(long xid) throws NavajoException {
    Slice slice = null;
    try {
      slice = storage.getSlice(sliceAddress(ROOTBLOCK_ID), blockSize, true, xid);

      slice.writeInt(OFFSET_RB_MAGIC, RB_MAGIC);
      slice.writeInt(OFFSET_RB_VERSION, rbVersion);
      slice.writeInt(OFFSET_RB_CHECKSUM_TYPE, checksumType);
      slice.writeInt(OFFSET_RB_NUMBER_OF_MASTERRECORDS, numberOfMasterRecords);

      // This uses the same reverse order as readRootblock(), so index 0 is written last, at the
      // highest offset.
      for (int i = numberOfMasterRecords - 1, offset = OFFSET_RB_START_MASTERRECORDIDS;
           i >= 0; offset += 4, i--) {
        slice.writeInt(offset, masterRecords[i]);
      }
    } finally {
      if (slice != null) {
        storage.ungetSlice(slice);
      }
    }
  }
}
/* EOF */
