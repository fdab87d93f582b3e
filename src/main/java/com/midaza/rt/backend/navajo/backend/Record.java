package com.midaza.rt.backend.navajo.backend;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.fsp.FreeSpaceManagementHint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Record class is a handle to an extent of blocks
 * carrying 'data'.
 */
public class Record {
  /**
   * The offsets below must match this layout: four 4-byte ints, 16 bytes in all, at the start of
   * the first block.
   */
  static final boolean DEBUG = false;

  static final boolean DEBUG_WASTED = false;

  //--- size of the on-disk header
  public static final short RECORD_HEADER_SIZE = (4/*numberOfBlocks*/ +
                                                  4/*lastBlockId*/ +
                                                  4/*logicalNumberOfBytes*/ +
                                                  4/*checksum*/);

  //--- the offsets of the different header fields
  static final short OFFSET_NUMBER_OF_BLOCKS        = 0;
  static final short OFFSET_LAST_BLOCK              = OFFSET_NUMBER_OF_BLOCKS + 4;
  static final short OFFSET_NUMBER_OF_LOGICAL_BYTES = OFFSET_LAST_BLOCK + 4;
  static final short OFFSET_CHECKSUM                = OFFSET_NUMBER_OF_LOGICAL_BYTES + 4;

  //--- data associated with the first block in the record
  private transient Block       firstBlock;
  /**
   * flush() writes the header fields only while this is set. Every change to the header fields
   * below must also set it, or the change is never written.
   */
  private transient boolean     dirty;
  private int                   lastBlockId;
  private int                   logicalNumberOfBytes;
  private int                   numberOfBlocks;
  private int                   checksumVal         = 0;
  private RecordManager         recMgr;
  private transient FreeSpaceManagementHint[] hints;

  /**
   * Creates an instance of Record
   * @param blk Block
   * @param newRecord boolean
   */
  public Record(Block blk, boolean newRecord) {
    this.firstBlock = blk;
    recMgr = firstBlock.getRecordManager();

    // A new record is one block long and empty, so its first block is also its last.
    if (newRecord) {
      this.numberOfBlocks = 1;
      this.lastBlockId = firstBlock.getBlockId();
      this.logicalNumberOfBytes = 0;
      this.checksumVal = 0;
      this.dirty = true;

      // A next id of 0 ends the chain. hasNext() tests for it, and getBlock() turns id 0 into
      // null.
      firstBlock.setNextBlockId(0);
    } else {
      // An existing record takes its header from the first block, at the offsets declared above.
      this.numberOfBlocks = firstBlock.readInt(OFFSET_NUMBER_OF_BLOCKS);
      this.lastBlockId = firstBlock.readInt(OFFSET_LAST_BLOCK);
      this.logicalNumberOfBytes = firstBlock.readInt(OFFSET_NUMBER_OF_LOGICAL_BYTES);
      this.checksumVal = firstBlock.readInt(OFFSET_CHECKSUM);
    }
  }

  /**
   * Creates an instance of Record
   * @param recMgr RecordManager
   * @param xid long
   * @throws NavajoException
   */
  protected Record(RecordManager recMgr, long xid) throws NavajoException {
    this.recMgr = recMgr;
    // The first block is allocated without placement hints. dirty is set so the first flush()
    // writes a full header.
    firstBlock = recMgr.createBlock(xid, null);
    lastBlockId = firstBlock.getBlockId();
    numberOfBlocks = 1;
    logicalNumberOfBytes = 0;
    checksumVal = 0;
    dirty = true;
  }

  /**
   * This method is called by the DataOutput- Streams in order to flush the current
   * Record. The argument lbp represents the logical (non-header) bytes written in
   * this data flush.
   * @param lbp int
   * @param xs Checksum
   * @param blk Block
   * @throws NavajoException
   */
  final void _flush(int lbp, Checksum xs, Block blk) throws NavajoException {
    // The checksum value must be set before flush(), because flush() writes checksumVal into the
    // header.
    logicalNumberOfBytes += lbp;
    if (xs != null) {
      checksumBlock(xs, blk);
      checksumVal = (int)xs.getValue();
    }
    flush();
  }

  /**
   * Adds the data of the given block to the checksum, skipping the
   * record header in the first block.
   * @param xs Checksum
   * @param blk Block
   */
  private final void checksumBlock(Checksum xs, Block blk) {
    if (xs != null) {
      // In the first block, data starts after the 16-byte record header. Skipping the header keeps
      // the stored checksum out of its own sum.
      if (blk != firstBlock) {
        blk.checksumData(xs);
      } else {
        blk.checksumData(xs, getRecordHeaderSize(), -1);
      }
    }
  }

  /**
   * Closes the Record and releases the first block.
   * @throws IOException
   */
  public final void close() throws IOException {
    // A second close() does nothing, because firstBlock is cleared after the first unget.
    if (firstBlock != null) {
      firstBlock.unget();
      firstBlock = null;
    }
  }

  /**
   * This method is called whenever data needs to be
   * appended to the Record chain.
   * @param xid long
   * @param prevBlk Current last Block in the Record
   * @param xs Checksum; may be null if no checksumming is desired.
   * @return Block
   * @throws NavajoException
   */
  public final Block extend(long xid, Block prevBlk, Checksum xs) throws NavajoException {
    Block newBlk = null;
    // When a rewrite reaches a block that still has a successor, that block is reused instead of
    // allocating a new one.
    if (prevBlk.getNextBlockId() != 0) {
      //-- the record already contains blocks after the current one
      newBlk = getRecordManager().getBlock(xid, prevBlk.getNextBlockId(), true);
    } else {
      if (hints == null) {
        hints = new FreeSpaceManagementHint[2];
      }
      // The hints array is created once and overwritten on every allocation.
      hints[0] = prevBlk; // hint to place new block near previous one
      hints[1] = firstBlock; // hint to place new block near owning record

      newBlk = getRecordManager().createBlock(xid, hints);
      // Link the new block from its predecessor, then terminate the chain at the new block with 0.
      prevBlk.setNextBlockId(newBlk.getBlockId());
      newBlk.setNextBlockId(0);
      newBlk.setType(RecordManager.INTERMEDIATE);
    }

    lastBlockId = newBlk.getBlockId();
    numberOfBlocks++;
    // This counts the block just left, prevBlk, as full, adding the usable size (blockSize - 8).
    // With 4096-byte blocks that is 4088.
    logicalNumberOfBytes += getRecordManager().getUsableBlockSize();
    if (xs != null) {
      // prevBlk is complete at this point, so it goes into the checksum once, before it is
      // flushed.
      checksumBlock(xs, prevBlk);
    }

    // The first block is not flushed here. It holds the header, which flush() writes later because
    // dirty is set.
    if (prevBlk != firstBlock) {
      prevBlk.flush();
    }
    dirty = true;

    return newBlk;
  }

  //
  //--- metadata handling
  //

  /**
   * Gets the first attribute of the Record object
   * @return The first value
   */
  public final Block first() {
    return firstBlock;
  }

  /**
   * This method is called by Record client methods whenever
   * metadata changed (i.e., undividable Record attributes)
   * @throws NavajoException
   */
  public final void flush() throws NavajoException {
    if (dirty) {
      // The header lives in the first block, so a record that is already closed cannot be flushed.
      if (firstBlock == null) {
        throw new NavajoException("Flush without first block");
      }
      firstBlock.writeInt(OFFSET_NUMBER_OF_BLOCKS, numberOfBlocks);
      firstBlock.writeInt(OFFSET_LAST_BLOCK, lastBlockId);
      firstBlock.writeInt(OFFSET_NUMBER_OF_LOGICAL_BYTES, logicalNumberOfBytes);
      firstBlock.writeInt(OFFSET_CHECKSUM, checksumVal);
      firstBlock.flush();
    }
    // Cleared even when nothing was written, so a second flush() is a no-op.
    dirty = false;
  }

  /**
   * Gets the checksum value of the Record.
   * @return The checksum value.
   */
  public final int getChecksum() {
    return checksumVal;
  }

  /**
   * Gets the dataInput attribute of the Record object.
   * @param xid Current transactionId.
   * @return Input stream for this Record.
   * @throws NavajoException if the Record is marked as free space.
   * @throws NavajoFatalErrorException
   */
  public final DataInputStream getDataInput(long xid) throws NavajoException, NavajoFatalErrorException {
    if (firstBlock.getType() == RecordManager.FREE_SPACE) {
      //--- attempt to read deleted object
      throw new NavajoException("Trying to read a deleted object.  First block id="+ first().getBlockId() +" marked as free space.");
    }

    // The checksum is first fed with the first block's data past the header. The stream then
    // continues over the rest of the chain.
    final Checksum xs = recMgr.giveChecksumObject();
    if (xs != null) {
      // skip header:
      firstBlock.checksumData(xs, RECORD_HEADER_SIZE, -1);
    }
    return new DataInputStream(this, xid, xs);
  }

  /**
   * Gets the dataOutput attribute of the Record object.
   * @param xid long
   * @param anUpdate int
   * @return The appropriate output stream.
   * @throws NavajoException
   */
  public final DataOutputStream getDataOutput(long xid, int anUpdate)
      throws NavajoException {
    // Writing starts over as a one-block, empty record. Later blocks stay linked through their
    // next ids, and extend() reuses them.
    lastBlockId = firstBlock.getBlockId();
    logicalNumberOfBytes = 0;
    numberOfBlocks = 1;
    dirty = true;

    final Checksum xs = recMgr.giveChecksumObject();
    return new DataOutputStream(xid, anUpdate, this, xs);
  }

  /**
   * Gets the inputStream attribute of the Record object.
   * @param xid Current transactionId.
   * @return Input stream for this Record.
   * @throws NavajoException if the Record is marked as free space.
   * @throws NavajoFatalErrorException
   */
  public final InputStream getInputStream(long xid) throws NavajoException, NavajoFatalErrorException {
    return getDataInput(xid);
  }

  /**
   * Gets the client ID of the last block in this Record.
   * @return The last Block Id.
   */
  public final int getLastBlockId() {
    return lastBlockId;
  }

  /**
   * Gets the length attribute of the Record object
   * @return The length value
   */
  public final int getLength() {
    return logicalNumberOfBytes;
  }

  /**
   * Gets the numberOfBlocks attribute of the Record object
   * @return The number of blocks for this Record.
   */
  public final int getNumberOfBlocks() {
    return numberOfBlocks;
  }

  /**
   * Gets the outputStream attribute of the Record object
   * @param xid Current transactionId.
   * @param anUpdate int, passed on to the output stream
   * @return The appropriate output stream.
   * @throws NavajoException
   */
  public final OutputStream getOutputStream(long xid, int anUpdate)
      throws NavajoException {
    return getDataOutput(xid, anUpdate);
  }

  /**
   * Gets the recordHeaderSize attribute of the Record object
   * @return The recordHeaderSize value
   */
  public final short getRecordHeaderSize() {
    return RECORD_HEADER_SIZE;
  }

  /**
   * This is the clientId (clientblockid) of the first block associated
   * with this Record. Clients use this value to identify the Record.
   * @return Current Record client ID.
   */
  public final int getRecordId() {
    // The record id is the first block's id. It cannot be read after close(), which clears
    // firstBlock.
    return firstBlock.getBlockId();
  }

  /**
   * Gets the recordManager attribute of the Record object
   * @return The recordManager value
   */
  public final RecordManager getRecordManager() {
    return recMgr;
  }

  /**
   * Gets the type attribute of the Record object
   * @return The type value
   */
  public final int getType() {
    return firstBlock.getType();
  }

  /**
   * Check for another block in the Record chain.
   * @param blk The current block.
   * @return true if Block has a follow-up block.
   */
  public final boolean hasNext(Block blk) {
    // A next id of 0 means no successor. Block 0 is the rootblock, so it is never part of a chain.
    return blk.getNextBlockId() != 0;
  }

  /**
   * In some cases (size changes, deletion) a Record must know
   * whether a block is first to release the Record handle.
   * @param blk The block to test.
   * @return true if it is the first block.
   */
  public final boolean isFirstBlock(Block blk) {
    return (firstBlock == blk);
  }

  /**
   * Get last Block for this Record.
   * @param xid Current transactionId.
   * @param access2Modify Access mode: true=read/write, false=read-only.
   * @return Block currently last in this record.
   * @throws NavajoException
   */
  public final Block last(long xid, boolean access2Modify)
      throws NavajoException {
    //--- get the last block in the Record: take shortcuts
    if (lastBlockId == firstBlock.getBlockId()) {
      // in some operations Record might not be modified but
      // last is requested which is identical with first
      return firstBlock;
    } else {
      // When the last block is the first block, the held first-block instance is returned and no
      // block is fetched.
      return getRecordManager().getBlock(xid, lastBlockId, access2Modify);
    }
  }

  /**
   * Get follow-up Block of current one.
   * @param xid Current transactionId.
   * @param currentBlk The current block.
   * @param access2Modify Access mode: true=read/write, false=read-only.
   * @throws NavajoException
   * @return Block The next block in this Record
   */
  public final Block next(long xid, Block currentBlk, boolean access2Modify)
      throws NavajoException {
    // On the last block the next id is 0, so this returns null.
    return getRecordManager().getBlock(xid, currentBlk.getNextBlockId(),
        access2Modify);
  }

  //
  //--- debugging functions
  //

  /**
   * Goes through the Blocks and updates informations
   * @param xid       Current transactionId
   * @param last      Repair the last field info
   * @param length    Repair the length info
   * @param blocks    Repair the Block info
   * @param checksum  Repair the checksum info
   * @throws NavajoException
   */
  public final void repair(long xid, boolean last, boolean length,
      boolean blocks, boolean checksum) throws NavajoException {
    int bcount = 1;
    Block curBlock = first();
    Checksum xsum = getRecordManager().giveChecksumObject();

    // The sum is built from scratch, skipping the 16-byte header in the first block the same way
    // checksumBlock() does.
    if (xsum != null) {
      xsum.reset();
      curBlock.checksumData(xsum, getRecordHeaderSize(), -1);
    }

    // The chain is walked read-only. curBlock ends on the block whose next id is 0.
    while (hasNext(curBlock)) {
      bcount++;
      curBlock = next(xid, curBlock, false);
      if (xsum != null) {
        curBlock.checksumData(xsum);
      }
    }

    if (last) {
      lastBlockId = curBlock.getBlockId();
    }

    if (blocks) {
      numberOfBlocks = bcount;
    }

    if (checksum && xsum != null) {
      this.checksumVal = (int)xsum.getValue();
    }

    if (length) {
      // The length is only capped at the chain's capacity, never raised. With 4096-byte blocks and
      // 2 blocks the cap is 2*4088-16 = 8160.
      if (logicalNumberOfBytes > bcount * getRecordManager().getUsableBlockSize() - RECORD_HEADER_SIZE) {
        logicalNumberOfBytes = bcount * getRecordManager().getUsableBlockSize() - RECORD_HEADER_SIZE;
      }
    }

    // dirty is forced so the header is rewritten even when no repair flag is set.
    dirty = true;
    flush();
  }

  /**
   * Sets the type attribute of the Record object
   * @param t The new type value
   */
  public final void setType(int t) {
    firstBlock.setType(t);
    // The type lives in the first block, so it is written by the next flush().
    dirty = true;
  }

  /**
   * Releases the first block.
   * @throws NavajoException
   */
  public final void unget() throws NavajoException {
    if (firstBlock != null) {
      // Unlike close(), this keeps the firstBlock reference.
      firstBlock.unget();
    } else {
      throw new NavajoException("Unget without first block");
    }
  }
}
/* EOF */
