/*
 * Pooled view over a region of a shared byte array: offset marks where the region starts in data,
 * size is its length, and address is a position tag supplied by the caller. create takes an object
 * from the static pool and fills it through init; invalidate clears it and hands it back, so a
 * slice must not be used after invalidate. Each accessor adds offset to the slice-relative
 * position, and the multi-byte accessors delegate to TypeReader or TypeWriter, which use
 * big-endian order.
 */
package com.midaza.rt.backend.navajo.storage;

import com.midaza.rt.backend.navajo.backend.Checksum;
import com.midaza.rt.util.resource.Factory;
import com.midaza.rt.util.resource.FixedSizePool;

public final class Slice {
  private long address;
  private int offset;
  private int size;
  private byte[] data;
  /**
   * Capacity of the pool built when the class loads; setPoolSize replaces that pool.
   */
  public static final int DEFAULT_POOL_SIZE = 255;
  private static FixedSizePool slicePool =
    createSlicePool(DEFAULT_POOL_SIZE);

  private Slice () {

  }

  public long address () {
    return address;
  }

  /**
   * No size check is made here; the range is only shifted by the slice start before it goes to the
   * checksum.
   */
  public final void checksumData (final Checksum checksum,
                                  final int offset, final int length) {
    checksum.update (data, this.offset + offset, length);
  }

  /**
   * Only the destination range is checked against this slice's size; the source range in other is
   * bounded only by its array. Returns this slice's size, not length.
   */
  public int copyData (final int thisOffset, final Slice other,
                       final int otherOffset, final int length)
  {
    if (thisOffset + length > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.copyData");
    }

    System.arraycopy (other.data, other.offset + otherOffset,
                      data, offset + thisOffset, length);
    return size;
  }

  /**
   * The slice keeps the caller's array reference, so writes through it change that array.
   */
  public static Slice create (final long address, final byte[] data,
                              final int offset, final int size) {
    final Slice slice = (Slice)slicePool.create();
    slice.init (address, data, offset, size);
    return slice;
  }

  private static FixedSizePool createSlicePool (final int poolSize) {
    // The constructor is private, so instances come only through this factory.
    final Factory factory = new Factory() {
      public Object create() { return new Slice(); }
    };
    return new FixedSizePool (factory, poolSize);
  }

  public static int getPoolSize () {
    return slicePool.getPoolSize();
  }

  private void init (final long address, final byte[] data,
                     final int offset, final int size)
  {
    this.address = address;
    this.data = data;
    this.offset = offset;
    this.size = size;
  }

  /**
   * Fields are reset before the object goes back to the pool, so a stale holder fails: with size
   * -1, any read or write at a non-negative offset throws. The object is returned to whichever
   * pool slicePool holds at this moment.
   */
  public void invalidate () {
    address = -1;
    offset = -1;
    size = -1;
    data = null;
    slicePool.reuse (this);
  }

  public byte read (final int offset) {
    // Example: a size of 8 allows offsets 0 to 7, and read(8) throws.
    if (offset >= size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.read");
    }
    return data[this.offset + offset];
  }

  public int read24Bits (final int offset) {
    if (offset + 3 > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.read24Bits");
    }
    return TypeReader.read24Bits (data, this.offset + offset);
  }

  public int readData (final int thisOffset, final byte[] otherData,
                       final int otherOffset, final int otherSize)
  {
    if (thisOffset + otherSize > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.readData");
    }

    System.arraycopy (data, offset + thisOffset,
                      otherData, otherOffset, otherSize);
    return otherSize;
  }

  public int readInt (final int offset) {
    // Example: for a slice at offset 100 with size 8, readInt(4) reads array bytes 104 to 107,
    // while readInt(5) throws because 5 + 4 > 8.
    if (offset + 4 > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.readInt");
    }
    return TypeReader.readInt (data, this.offset + offset);
  }

  public long readLong (final int offset) {
    if (offset + 8 > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.readLong");
    }
    return TypeReader.readLong (data, this.offset + offset);
  }

  public short readShort (final int offset) {
    if (offset + 2 > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.readShort");
    }
    return TypeReader.readShort (data, this.offset + offset);
  }

  /**
   * Slices created from the old pool go to the new pool when they are invalidated, because
   * invalidate reads slicePool at the time of the call.
   */
  public static void setPoolSize (final int poolSize) {
    slicePool = createSlicePool (poolSize);
  }

  public int size () {
    return size;
  }

  public void write (final int offset, final byte value) {
    if (offset >= size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.write");
    }
    data[this.offset + offset] = value;
  }

  /**
   * Copies into this slice and returns the number of bytes written.
   */
  public int writeData (final int thisOffset, final byte[] otherData,
                        final int otherOffset, final int otherSize)
  {
    if (thisOffset + otherSize > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.writeData");
    }

    System.arraycopy (otherData, otherOffset,
                      data, offset + thisOffset, otherSize);
    return otherSize;
  }

  public void writeInt (final int offset, final int value) {
    if (offset + 4 > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.writeInt");
    }
    TypeWriter.writeInt (value, data, this.offset + offset);
  }

  public void writeLong (final int offset, final long value) {
    if (offset + 8 > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.writeLong");
    }
    TypeWriter.writeLong (value, data, this.offset + offset);
  }

  public void writeShort (final int offset, final short value) {
    if (offset + 2 > size) {
      throw new ArrayIndexOutOfBoundsException ("Slice.writeShort");
    }
    TypeWriter.writeShort (value, data, this.offset + offset);
  }
}
