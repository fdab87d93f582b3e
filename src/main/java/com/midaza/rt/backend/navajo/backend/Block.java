/*
 * Gives header-aware access to one storage slice whose first eight bytes hold the block type
 * (offset 0) and the next block id (offset 4). Every data accessor adds HEADER_SIZE to the
 * caller's offset, so callers address only the payload. Instances come from a static fixed-size
 * pool: create takes one and init fills it from the slice, or zeroes the header for a new block.
 * Setters and writes mark the block dirty, and flush writes the header back. flush then calls
 * unget, which hands the slice back to storage and returns the block to the pool, so the block
 * must not be touched afterwards.
 */
package com.midaza.rt.backend.navajo.backend;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.fsp.FreeSpaceManagementHint;
import com.midaza.rt.backend.navajo.storage.Slice;
import com.midaza.rt.util.resource.Factory;
import com.midaza.rt.util.resource.FixedSizePool;

public final class Block implements FreeSpaceManagementHint {

    static final boolean DEBUG = false;
    public static final short HEADER_SIZE = 8;
    static final short OFFSET_TYPE = 0;
    static final short OFFSET_NEXTBLOCKID = 4;

    private transient RecordManager recordMgr;
    private transient int blockId;
    private transient boolean dirty;
    private int nextBlockId;
    private int type;
    private Slice slice;

    public static final int DEFAULT_POOL_SIZE = 255;
    private static FixedSizePool blockPool = createBlockPool(DEFAULT_POOL_SIZE);

    private Block() {
    }

    /**
     * Payload bytes after the header, e.g. a 512-byte slice leaves 504.
     */
    public final int available() {
        return slice.size() - HEADER_SIZE;
    }

    public final void checksumData(Checksum checksum) {
        slice.checksumData(checksum, HEADER_SIZE, (slice.size() - HEADER_SIZE));
    }

    /**
     * A length beyond the remaining payload, or a negative one, is cut to the rest of the payload;
     * e.g. available 504, offset 100, length 1000 gives 404.
     */
    public final void checksumData(Checksum checksum, int offset, int length) {
        int max = available() - offset;
        if (length > max || length < 0) {
            length = max;
        }
        slice.checksumData(checksum, offset + HEADER_SIZE, length);
    }

    public static Block create(RecordManager recordMgr, Slice slice, boolean dirty) {
       Block block = (Block) blockPool.create();
       block.init(recordMgr, slice, dirty);
       return block;
    }

    private static FixedSizePool createBlockPool(int poolSize) {
       Factory factory = new Factory() {
           public Object create() {
               return new Block();
           }
       };
       return new FixedSizePool(factory, poolSize);
    }

    /**
     * The header is written only when dirty, but unget runs in every case, so flush always
     * releases the block. A dirty block whose slice is already gone throws instead.
     */
    public final void flush() throws NavajoException {
        if (dirty) {
            if (slice != null) {
                slice.writeInt(OFFSET_TYPE, type);
                slice.writeInt(OFFSET_NEXTBLOCKID, nextBlockId);
                dirty = false;
            } else {
                throw new NavajoException("Flush without slice " + blockId);
            }
        }
        unget();
    }

    /**
     * Refuses a dirty block, so unget on a block with unflushed changes throws here after its
     * slice has been returned. Fields are cleared so the pooled instance keeps no state from its
     * last use.
     */
    public void free() throws NavajoException {
        if (dirty) {
           throw new NavajoException("Freeing dirty block");
        }
        this.slice = null;
        this.recordMgr = null;
        this.blockId = 0;
        this.nextBlockId = 0;
        this.type = 0;
        blockPool.reuse(this);
    }

    public final int getBlockId() {
        return blockId;
    }

    public final int getNextBlockId() {
        return nextBlockId;
    }

    public static int getPoolSize() {
        return blockPool.getPoolSize();
    }

    public final RecordManager getRecordManager() {
        return recordMgr;
    }

    public final int getType() {
        return type;
    }

    /**
     * The block id is derived from the slice address by the record manager. A dirty block is
     * treated as new, so its header starts at zero instead of being read from the slice.
     */
    private void init(RecordManager recordMgr, Slice slice, boolean dirty) {
        this.recordMgr = recordMgr;
        this.dirty = dirty;
        this.slice = slice;
        this.blockId =  recordMgr.blockId(slice.address());
        if (!dirty) {
            type = this.slice.readInt(OFFSET_TYPE);
            nextBlockId = this.slice.readInt(OFFSET_NEXTBLOCKID);
        } else {
            type = 0;
            nextBlockId = 0;
        }
    }

    /**
     * Page mapping for free-space management is delegated to the record manager.
     */
    public int mapHintToPageId() {
       return recordMgr.getPageID(this);
    }

    public final byte read(int offset) {
        return slice.read(offset + HEADER_SIZE);
    }

    public final int read24Bits(int offset) {
        return slice.read24Bits(offset + HEADER_SIZE);
    }

    /**
     * The length is clamped to the payload left after offset, e.g. available 504, offset 500,
     * length 10 reads 4 bytes.
     */
    public final int readData(short offset, byte[] buffer, int bufferOffset, short length) {
        int max = available() - offset;
        if (length > max) {
            length = (short) max;
        }
        return slice.readData(offset + HEADER_SIZE, buffer, bufferOffset, length);
    }

    public final int readInt(int offset) {
        return slice.readInt(offset + HEADER_SIZE);
    }

    public final long readLong(int offset) {
        return slice.readLong(offset + HEADER_SIZE);
    }

    public final short readShort(int offset) {
        return slice.readShort(offset + HEADER_SIZE);
    }

    public final void setNextBlockId(int nextBlockId) {
        this.nextBlockId = nextBlockId;
        dirty = true;
    }

    /**
     * free always returns blocks to whatever pool is current, so blocks created from the old pool
     * end up in the new one.
     */
    public static void setPoolSize(int poolSize) {
        blockPool = createBlockPool(poolSize);
    }

    public final void setType(int type) {
        this.type = type;
        dirty = true;
    }

    /**
     * slice is nulled before free, so a second call finds no slice and throws.
     */
    public final void unget() throws NavajoException {
        if (slice != null) {
            getRecordManager().getStorage().ungetSlice(slice);
            slice = null;
            free();
        } else {
            throw new NavajoException("Unget without slice " + blockId
                                        + ".  Probably calling unget() twice on the same block?");
        }
    }

    public final void write(short offset, byte b) {
        slice.write(offset + HEADER_SIZE, b);
        dirty = true;
    }

    /**
     * The block is marked dirty before the length is clamped, even when nothing is written.
     */
    public final int writeData(short offset, byte[] buffer, int bufferOffset, short length) {
        dirty = true;
        int max = available() - offset;
        if (length > max) {
            length = (short) max;
        }
        return slice.writeData(offset + HEADER_SIZE, buffer, bufferOffset, length);
    }

    public final void writeInt(int offset, int value) {
        slice.writeInt(offset + HEADER_SIZE, value);
        dirty = true;
    }

    public final void writeLong(int offset, long value) {
        slice.writeLong(offset + HEADER_SIZE, value);
        dirty = true;
    }

    public final void writeShort(int offset, short value) {
        slice.writeShort(offset + HEADER_SIZE, value);
        dirty = true;
    }
}
